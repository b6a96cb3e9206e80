/*
 * Lists the left menu entries given by KJMenu.allValidLeft, each with its title and image. A tap
 * on an entry that has an action link closes the menu through MainActivity, then starts the Intent
 * that KJApplication makes for the link.
 */
package fr.velrolin.kingjouet.views;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fr.velrolin.kingjouet.MainActivity;
import fr.velrolin.kingjouet.R;
import fr.velrolin.kingjouet.config.KJApplication;
import fr.velrolin.kingjouet.models.KJMenu;

import java.util.ArrayList;

/**
 * The slide-out menu: the valid left menu entries, each opening its link.
 */
public class LeftMenuListFragment extends ListFragment {

    /**
     * Does nothing until the fragment is attached to its activity.
     */
    public void reloadData() {
        if (getActivity() == null) {
            return;
        }
        // A new adapter on each call replaces the entries shown.
        setListAdapter(new KJMenuAdapter(KJMenu.allValidLeft(getActivity())));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        KJMenu menu = (KJMenu) listView.getItemAtPosition(position);
        // An entry without a link does nothing on tap and leaves the menu open.
        if (menu.getActionLink() != null) {
            ((MainActivity) getActivity()).closeLeftMenu();
            Intent intent = ((KJApplication) getActivity().getApplication()).handleApplicationActionLink(getActivity(), menu.getActionLink());
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    private class KJMenuAdapter extends ArrayAdapter<KJMenu> {

        public KJMenuAdapter(ArrayList<KJMenu> menus) {
            super(getActivity(), 0, menus);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as it is, with its title and image set again for this
                // position.
                convertView = getLayoutInflater().inflate(R.layout.list_item_menu_left, parent, false);
            }

            KJMenu menu = getItem(position);

            TextView titleTextView = convertView.findViewById(R.id.list_item_menu_left_text_view);
            titleTextView.setText(menu.getTitle());

            ImageView imageView = convertView.findViewById(R.id.list_item_menu_left_image_view);
            // Picasso loads the image in the background and puts it in the view once it arrives.
            Picasso.with(getActivity()).load(menu.getImageURL()).into(imageView);

            return convertView;
        }
    }
}
