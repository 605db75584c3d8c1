package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves: a tone of a frequency and a
 * length, handed on to MIDP's Manager.playTone as the nearest MIDI note.
 */
public class Sound {
  private final int note;
  private final long duration;

  public Sound(int freq, long duration) {
    note = (int) Math.round(69 + 12 * Math.log(freq / 440.0) / Math.log(2));
    this.duration = duration;
  }

  public void play(int loops) {
    try {
      Manager.playTone(note, (int) (duration * loops), 100);
    } catch (MediaException e) {
    }
  }
}
