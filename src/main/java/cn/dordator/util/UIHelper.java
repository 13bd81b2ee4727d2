package cn.dordator.util;

public class UIHelper {

}
