package cn.dordator.util;


import java.util.HashMap;

public class DebugTimer {
	private static HashMap<String, Long> timers = new HashMap<String, Long>();
	private static long startTime = 0;

	public static long recordElapsed(String name) {
		return record(name, 0);
	}

	public static long recordDelta(String name) {
		return record(name, 1);
	}

	/**
	 * Both types store the elapsed time for the name. Type 0 returns it and type 1 the difference
	 * from the value last stored for the name; any other type returns -1.
	 */
	private static long record(String name, int type) {
		long value;
		switch (type) {
		case 0: {
			value = System.currentTimeMillis() - DebugTimer.startTime;
			DebugTimer.timers.put(name, value);
			break;
		}
		case 1: {
			long current = System.currentTimeMillis();
			value = (current - DebugTimer.startTime)
					- (DebugTimer.timers.containsKey(name) ? DebugTimer.timers
							.get(name) : DebugTimer.startTime);
			DebugTimer.timers.put(name, current - DebugTimer.startTime);
			break;
		}
		default:
			value = -1;
			break;
		}
		return value;
	}

	@Override
	public String toString() {
		return "Debuger [time =" + DebugTimer.timers.toString() + "]";
	}
}
