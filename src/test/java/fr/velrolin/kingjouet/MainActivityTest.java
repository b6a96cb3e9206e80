package fr.velrolin.kingjouet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import fr.velrolin.kingjouet.config.KJConstants;
import fr.velrolin.kingjouet.views.HomeListFragment;
import fr.velrolin.kingjouet.views.LeftMenuListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void startRegistersTheDeviceAndFillsTheScreenFromLiveData() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout bottomBar = activity.findViewById(R.id.activity_main_bottom_bar);
        HomeListFragment home = (HomeListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_home_items);
        LeftMenuListFragment leftMenu = (LeftMenuListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_left_menu_items);

        waitFor(() -> bottomBar.getChildCount() == 4 && home.getListAdapter() != null && home.getListAdapter().getCount() == 2
                && leftMenu.getListAdapter() != null && leftMenu.getListAdapter().getCount() == 4);
        waitFor(() -> backEnd.devices.containsKey(KJConstants.getInstance(activity).getDeviceId()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_debug_text_view).getVisibility());
    }
}
