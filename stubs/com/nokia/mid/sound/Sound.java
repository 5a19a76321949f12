// Stand-in for the Nokia Sound API, a device: keeps its state, gain and listener, and plays nothing.
package com.nokia.mid.sound;

public class Sound {

  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;

  byte[] data;
  int type;
  int state = SOUND_STOPPED;
  int gain = 255;
  int loops;
  SoundListener listener;

  public Sound(byte[] data, int type) {
    this.data = data;
    this.type = type;
  }

  public void play(int loop) {
    loops = loop;
    setState(SOUND_PLAYING);
  }

  public void stop() {
    setState(SOUND_STOPPED);
  }

  public int getState() {
    return state;
  }

  public void setGain(int gain) {
    this.gain = gain;
  }

  public void setSoundListener(SoundListener listener) {
    this.listener = listener;
  }

  void setState(int newState) {
    state = newState;
    if (listener != null) {
      listener.soundStateChanged(this, newState);
    }
  }

}
