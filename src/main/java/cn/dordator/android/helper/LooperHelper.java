/*
 * Declares an empty public helper class with no members.
 */
package cn.dordator.android.helper;

public class LooperHelper {
}
