package cn.dordator.lbs;

/**
 * 逻辑仍然用AppStart
 */
public class AppStartB extends AppStart {

}
