/*
 * Shows the valid home entries kept by SLLiveObjects as a list of images, each covered by a row of
 * empty tap zones. reloadData builds a fresh adapter from the kept data, and the adapter sizes
 * each image from the screen width and the entry's ratio. Each zone hands its action link to
 * KJApplication and starts the Intent that comes back.
 */
package fr.velrolin.kingjouet.views;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import fr.velrolin.kingjouet.R;
import fr.velrolin.kingjouet.config.KJApplication;
import fr.velrolin.kingjouet.models.KJHome;
import fr.velrolin.kingjouet.models.SLActionLink;
import fr.velrolin.kingjouet.models.SLLiveObjects;

import java.util.ArrayList;

/**
 * The home feed: each valid home entry's image at the full width, split into one tap zone per
 * action link.
 */
public class HomeListFragment extends ListFragment {

    /**
     * Does nothing until the fragment is attached to its activity.
     */
    public void reloadData() {
        if (getActivity() == null) {
            return;
        }
        // Reads the kept JSON again on every call, so the list shows what was last downloaded.
        setListAdapter(new KJHomeAdapter(SLLiveObjects.getInstance(getActivity()).getAllValid(KJHome.class)));
    }

    private class KJHomeAdapter extends ArrayAdapter<KJHome> {

        public KJHomeAdapter(ArrayList<KJHome> homes) {
            super(getActivity(), 0, homes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so every part of the row is set again below.
                convertView = getLayoutInflater().inflate(R.layout.list_item_home, parent, false);
            }

            KJHome home = getItem(position);

            /**
             * The image, at the full width and the entry's ratio.
             */
            ImageView imageView = convertView.findViewById(R.id.list_item_home_image_view);
            int width = getResources().getDisplayMetrics().widthPixels;
            // A 1080 pixel wide screen and a ratio of 0.5 give an image 540 pixels high.
            imageView.getLayoutParams().height = (int) (width * home.getRatio());
            if (home.getBackgroundColor() != null) {
                imageView.setBackgroundColor(Color.parseColor(home.getBackgroundColor()));
            } else {
                // Cleared here so that a recycled row keeps no colour from an earlier entry.
                imageView.setBackgroundColor(Color.TRANSPARENT);
            }
            Picasso.with(getActivity()).load(home.getImageURL()).into(imageView);

            /**
             * One equal tap zone per action link, in order.
             */
            LinearLayout linksLayout = convertView.findViewById(R.id.list_item_home_links_layout);
            // The zones of the entry a recycled row showed before are dropped before the new ones
            // are added.
            linksLayout.removeAllViews();
            for (SLActionLink actionLink : home.getActionLinks()) {
                View zone = new View(getActivity());
                // The link rides on the view, so the listener reads the link of whichever zone was
                // tapped.
                zone.setTag(actionLink);
                zone.setContentDescription(actionLink.getTitle());
                zone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = ((KJApplication) getActivity().getApplication()).handleApplicationActionLink(getActivity(), (SLActionLink) view.getTag());
                        // Null when the link opens nothing, as for a magic link or an unknown
                        // scheme.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                });
                // A zero width with weight 1 splits the row evenly: three links on 1080 pixels
                // give 360 pixels each.
                linksLayout.addView(zone, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }

            return convertView;
        }
    }
}
