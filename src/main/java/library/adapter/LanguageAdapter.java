/*
 * Shows languages in a RecyclerView, each row with a name and a flag image that Picasso loads from
 * a URL built on the API base URL, and lets a tap choose one. Choosing stores the language code
 * and the full flag URL in SessionManager, then sets RESULT_OK and finishes the host activity, so
 * the caller learns of the choice through its activity result. setLanguages swaps the whole list
 * and refreshes every row.
 */
package library.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.br.vipmobi.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import library.model.Language;
import library.utils.ApiUrls;
import library.utils.ImageTransform;
import library.utils.SessionManager;

/**
 * A simple {@link RecyclerView.Adapter}
 * used to display the list of available languages
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageHolder> {

    private List<Language> languages;
    private SessionManager prefs;
    private Activity activity;
   /**
    * Read from ApiUrls once. Its last character is dropped before a flag path is appended, so a
    * base ending in "/" joined with a flag path starting with "/" leaves a single slash between
    * them.
    */
   private String baseUrl;
    //Constructor
    public LanguageAdapter(List<Language> languageList,Activity activity) {

        this.activity = activity;
        this.languages = languageList;
        prefs = new SessionManager(activity);
        baseUrl = new ApiUrls(this.activity).baseUrl;

    }

    private void replaceLanguages(List<Language> allLanguages) {
        this.languages = allLanguages;
        // notifyDataSetChanged rebinds all rows, since no difference between the old and new lists
        // is computed.
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before any languages are supplied.
        return languages != null ? languages.size() : 0;
    }

    @Override
    public LanguageHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup,viewType);
    }

    @Override
    public void onBindViewHolder(LanguageHolder languageHolder, final int position) {
        bindHolder(languageHolder,position);
    }

    public void setLanguages(List<Language> languages) {
        replaceLanguages(languages);
    }

    //replace default holder with the holder corresponding to custom xml layout
    public static class LanguageHolder extends RecyclerView.ViewHolder {

        private ImageView flagView;
        private TextView  nameView;
        private LinearLayout containerView;
        public LanguageHolder(View v) {
            super(v);
            flagView = (ImageView) itemView.findViewById(R.id.ivFlag);
            nameView = (TextView) itemView.findViewById(R.id.tvLanguages);
            containerView = (LinearLayout) itemView.findViewById(R.id.llLanguage);

        }
    }
    //bind view against view holder corresponding to passed position
    public void bindHolder(LanguageHolder languageHolder, final int position)
    {
        languageHolder.nameView.setText(languages.get(position).getName());
        // The image is center-cropped, passed through ImageTransform and fitted to the ImageView's
        // size; the error drawable appears if loading fails.
        Picasso.with(activity).load(baseUrl.substring(0, baseUrl.length() - 1) +languages.get(position).getFlag())
                .error(R.drawable.ic_error_flag).centerCrop().transform(new ImageTransform()).fit()
                .into(languageHolder.flagView);

        // The listener is replaced on every bind and captures the bound position, so a tap reads
        // whatever language sits at that index at the time of the tap.
        languageHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prefs.setLanguageCode(languages.get(position).getCode());
                prefs.setLanguageFlag(baseUrl.substring(0, baseUrl.length() - 1) + languages.get(position).getFlag());
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        });
    }

    //create layout holder to bind data in it
    public  LanguageHolder createHolder(ViewGroup viewGroup, int viewType)
    {
        // Inflating with the parent and attachToRoot false gives the row correct layout params and
        // leaves attaching it to the RecyclerView.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.language_item, viewGroup, false);
        return new LanguageHolder(v);
    }

}
