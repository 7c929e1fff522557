// Stand-in for Nokia's sound API, the phone's tone player (a device). It is silent: it only keeps
// whether the sound was played and not stopped since.
package com.nokia.mid.sound;

public class Sound {

	public static final int SOUND_PLAYING = 0;

	static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
	}

	/**
	 * The loop count is ignored and nothing plays, unlike Nokia's Sound, which plays the tone.
	 */
	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public void release() {
		stop();
	}

	public int getState() {
		return state;
	}

}
