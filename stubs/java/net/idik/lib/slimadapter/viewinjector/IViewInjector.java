// Stand-in for SlimAdapter's IViewInjector: finds views in the row being bound.
package net.idik.lib.slimadapter.viewinjector;

import android.view.View;

public interface IViewInjector {

    <V extends View> V findViewById(int id);
}
