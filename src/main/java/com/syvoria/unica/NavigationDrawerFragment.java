package com.syvoria.unica;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syvoria.almaroma.R;

/**
 * Side drawer with one row per Section (device list, settings, about, the recorder's cameras). It is declared in
 * main_activity and found through the framework fragment manager, so it is a framework Fragment.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * The position is an index into Section.values().
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks callbacks;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerListView;
    private View fragmentContainerView;
    /**
     * Index 0 is the first Section. It is not saved in the instance state, so a recreated fragment
     * starts at 0 again.
     */
    private int currentSelectedPosition = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity host is checked. With any other context, callbacks stays null and
        // selections are not reported.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // The host is cast here, so an activity without the interface fails at attach
                // rather than at the first tap.
                callbacks = (NavigationDrawerCallbacks) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement NavigationDrawerCallbacks");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar's drawer button reaches this fragment through the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // Rows follow the order of Section.values(), so a row's position is the ordinal of its
        // Section, which is what the activity receives.
        Section[] sections = Section.values();
        String[] titles = new String[sections.length];
        for (int i = 0; i < sections.length; i++) {
            // A new Section needs a case here. Without one, its title stays null.
            switch (sections[i]) {
                case HOME:
                    titles[i] = getString(R.string.titDeviceList);
                    break;
                case SETTINGS:
                    titles[i] = getString(R.string.titSetup);
                    break;
                case ABOUT:
                    titles[i] = getString(R.string.aboutTitle);
                    break;
                case CAMERAS:
                    titles[i] = getString(R.string.titCameras);
                    break;
            }
        }

        drawerListView.setAdapter(new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                titles));
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Restores the mark of the current row when the view is created again.
        drawerListView.setItemChecked(currentSelectedPosition, true);

        return drawerListView;
    }

    /**
     * Called by the activity once its content is set: fragmentId is this fragment's container in
     * the drawer layout. The action bar gets the drawer button.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.drawerOpen, R.string.drawerClose);
        drawerLayout.addDrawerListener(drawerToggle);
        // Makes the drawer button match whether the drawer is currently open or closed.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // drawerToggle is set only in setUp, so setUp must run before any menu item is selected.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Marks the row, closes the drawer and reports the position to the activity.
     */
    public void selectItem(int position) {
        currentSelectedPosition = position;
        // Each step is guarded, so this works before onCreateView or setUp. The position is still
        // kept for the next onCreateView.
        if (drawerListView != null)
            drawerListView.setItemChecked(position, true);
        if (drawerLayout != null && fragmentContainerView != null)
            drawerLayout.closeDrawer(fragmentContainerView);
        if (callbacks != null)
            callbacks.onNavigationDrawerItemSelected(position);
    }
}
