// Stand-in for the Nokia Sound API, which no registry serves: told when a Sound changes state.
package com.nokia.mid.sound;

public interface SoundListener {

  void soundStateChanged(Sound sound, int state);

}
