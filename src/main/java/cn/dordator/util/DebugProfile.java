/*
 * Profile entry that sorts by elapsed time with the largest first, plus a shared percent
 * formatter.
 */
package cn.dordator.util;

import java.text.NumberFormat;

class DebugProfile implements Comparable {
	protected static NumberFormat percentFormat = NumberFormat
			.getPercentInstance();

	protected long elapsed;

	@Override
	public int compareTo(Object another) {
		return (int) (((DebugProfile) another).elapsed - this.elapsed);
	}
}
