package cn.dordator.task;

/**
 * 定义一个广泛性的Task概念
 */
public interface CallbackableTask {
}
