// Stand-in for GreenDroid's NormalActionBarItem under the scrambled name the app's base activity uses.
package greendroid.widget;

public class e extends NormalActionBarItem {
}
