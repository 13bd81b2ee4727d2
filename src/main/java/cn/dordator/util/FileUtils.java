/*
 * Empty utility class; it declares no members.
 */
package cn.dordator.util;

public class FileUtils {

}
