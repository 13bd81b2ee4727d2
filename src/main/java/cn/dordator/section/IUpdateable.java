/*
 * Declares an empty interface with no methods.
 */
package cn.dordator.section;

public interface IUpdateable {
}
