package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

/**
 * Manager's player. It keeps the MMAPI state, loop count, media time and a VolumeControl, and plays
 * nothing: once started, its media time runs on the clock and it stops by itself after its last loop.
 */
final class SilentPlayer implements Player {

	private final String type;
	private final long duration; // microseconds, or TIME_UNKNOWN
	private final Volume volume = new Volume();
	private int state = UNREALIZED;
	private int loopCount = 1;
	/** The media time in microseconds while not started; while started, where the last start began. */
	private long time;
	private long startedAt; // System.currentTimeMillis() at the last start

	SilentPlayer(String type, long duration) {
		this.type = type;
		this.duration = duration;
	}

	public void realize() {
		checkOpen();
		if (state == UNREALIZED)
			state = REALIZED;
	}

	public void prefetch() {
		realize();
		if (state == REALIZED)
			state = PREFETCHED;
	}

	/** Plays from the media time, or from 0 at the end of the media. */
	public void start() {
		prefetch();
		if (getState() == STARTED)
			return;
		if (duration != TIME_UNKNOWN && time >= duration)
			time = 0;
		startedAt = System.currentTimeMillis();
		state = STARTED;
	}

	public void stop() {
		checkOpen();
		if (getState() == STARTED) {
			time = getMediaTime();
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		stop();
		if (state == PREFETCHED)
			state = REALIZED;
	}

	public void close() {
		state = CLOSED;
	}

	/** Keeps the time within 0 and the duration and returns it. */
	public long setMediaTime(long now) {
		checkRealized();
		if (getState() == STARTED)
			startedAt = System.currentTimeMillis();
		time = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
		return time;
	}

	public long getMediaTime() {
		checkOpen();
		if (getState() != STARTED)
			return time;
		long t = time + (System.currentTimeMillis() - startedAt) * 1000;
		return duration == TIME_UNKNOWN ? t : duration > 0 ? t % duration : 0;
	}

	/** A started player whose loops have run out is PREFETCHED again, at the end of the media. */
	public int getState() {
		if (state == STARTED && loopCount > 0 && duration != TIME_UNKNOWN
				&& time + (System.currentTimeMillis() - startedAt) * 1000 >= loopCount * duration) {
			state = PREFETCHED;
			time = duration;
		}
		return state;
	}

	public long getDuration() {
		checkOpen();
		return duration;
	}

	public String getContentType() {
		checkOpen();
		return type;
	}

	/** 1 plays once (the default), n plays n times, -1 loops until stopped; 0 is invalid. */
	public void setLoopCount(int count) {
		checkOpen();
		if (getState() == STARTED)
			throw new IllegalStateException("started");
		if (count == 0)
			throw new IllegalArgumentException("loop count 0");
		loopCount = count;
	}

	/** This player sends no events, so listeners are not kept. */
	public void addPlayerListener(PlayerListener listener) {}

	public void removePlayerListener(PlayerListener listener) {}

	public Control[] getControls() {
		checkRealized();
		return new Control[] { volume };
	}

	/** The VolumeControl by its short or full name; null for any other control. */
	public Control getControl(String name) {
		checkRealized();
		if (name == null)
			throw new IllegalArgumentException("no name");
		return name.equals("VolumeControl") || name.equals("javax.microedition.media.control.VolumeControl")
				? volume : null;
	}

	private void checkOpen() {
		if (state == CLOSED)
			throw new IllegalStateException("closed");
	}

	private void checkRealized() {
		checkOpen();
		if (state == UNREALIZED)
			throw new IllegalStateException("unrealized");
	}

	/** A level from 0 to 100 (clamped, 100 at first) and a mute flag; neither changes any sound. */
	static final class Volume implements VolumeControl {

		private int level = 100;
		private boolean muted;

		public void setMute(boolean mute) { muted = mute; }
		public boolean isMuted() { return muted; }
		public int setLevel(int level) { return this.level = Math.max(0, Math.min(100, level)); }
		public int getLevel() { return level; }
	}
}
