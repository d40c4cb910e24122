/*
 * Accumulates elapsed wall-clock time over repeated start/stop intervals using System.nanoTime,
 * counting each interval as a run. It reports the total or the per-run average as seconds with
 * millisecond precision. Each stop must follow its own start. add feeds in durations measured
 * elsewhere, and reset clears everything.
 */
package parsers.spki;

public class Stopwatch {
	private long nanoStart = 0;
	private long nanoStop = 0;
	private long nanoSum = 0;
	private long runs = 0;

	public Stopwatch() { }

	public void start() {
		nanoStart = System.nanoTime();
	}

	public void stop() {
		nanoStop = System.nanoTime();
		// Only the latest interval is added to the running total, so earlier runs are kept.
		nanoSum += nanoStop - nanoStart;
		runs++;
	}

	public long getRuns() { 
		return runs; 
	}

	public long nanoDiff() { 
		return nanoSum; }

	public long miliDiff() { 
		return nanoSum/1000000L;
	}

	public String inSeconds() {
		long miliDiff = miliDiff();
		long seconds = miliDiff/1000;
		// The remainder gives the milliseconds, padded with zeros to three digits: 61005 ms prints
		// "61.005".
		return String.format("%d.%03d", seconds, miliDiff - seconds*1000);
	}

	public String averageInSeconds() {
		long miliDiff = miliDiff();
		// Uses integer division. With no runs, the undivided total is shown instead of dividing by
		// zero.
		if(runs != 0) miliDiff = miliDiff / runs;
		
		long seconds = miliDiff/1000;
		return String.format("%d.%03d", seconds, miliDiff - seconds*1000);
	}

	@Override
	public String toString() {
		long miliDiff = miliDiff();

		long hrs = miliDiff/(1000*60*60);
		miliDiff-=hrs*1000*60*60;
		long min = miliDiff/(1000*60);
		miliDiff-=min*1000*60;
		long sec = miliDiff/1000;
		miliDiff-=sec*1000;
		// %2d pads minutes and seconds with spaces, not zeros: 3725400 ms gives "1h 2m 5.400s".
		return String.format("%dh%2dm%2d.%03ds", hrs, min, sec, miliDiff);
	}

	public static void main(String [] args) throws InterruptedException {
		Stopwatch S = new Stopwatch();
		S.start();
		Thread.sleep(1000);
		S.stop();
		System.out.println(S);
		System.out.println("in sec: " + S.inSeconds());
		System.out.println("avg: " + S.averageInSeconds());
		S.start();
		Thread.sleep(1000);
		S.stop();
		System.out.println(S);
		System.out.println("in sec: " + S.inSeconds());
		System.out.println("avg: " + S.averageInSeconds());
		for(int i = 0; i < 1000; i++){
			S.start();
			S.stop();
		}
		System.out.println(S);
		System.out.println("in sec: " + S.inSeconds());
		System.out.println("avg: " + S.averageInSeconds());
		
	}

	public void add(long nanoDiff) {
		nanoSum += nanoDiff;
		runs++;
	}

	/**
	 * Static formatter for a raw nanosecond value, independent of any instance's totals.
	 */
	public static String toSeconds(long nanoDiff) {
		long miliDiff = nanoDiff/1000000L;
		long seconds = miliDiff/1000;
		return String.format("%d.%03d", seconds, miliDiff - seconds*1000);
	}

	public void reset() {
		nanoStart = 0;
		nanoStop = 0;
		nanoSum = 0;
		runs = 0;
	}

}
