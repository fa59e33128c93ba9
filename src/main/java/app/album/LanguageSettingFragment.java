/*
 * Lists the app's languages and switches the locale when one is tapped. onCreateView pairs the
 * special locale codes with their display names, builds the items through LanguageMgr, attaches
 * the adapter, and then marks the configured locale by setting selectedIndex, which getView reads
 * to draw the check mark. A tap saves the new locale, calls LocaleRestarter.restart and starts
 * MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package app.album;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.ui.activity.MainActivity;

import app.core.AppServices;
import app.locale.LanguageMgr;
import app.welneria.LocaleRestarter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LanguageSettingFragment extends AbsFragment {
	private ArrayList<LanguageMgr.LanguageItem> languages;
	private LanguageAdapter languageAdapter;
	private ListView languageList;
	private LayoutInflater inflater;
	private Locale currentLocale;
	/**
	 * Row with the check mark; stays 0 when the stored locale is null or matches no item.
	 */
	private int selectedIndex = 0;

	/**
	 * The locale is saved before the restart and the activity launch so that both see the new
	 * value.
	 */
	private void switchLanguage(Locale newLocale) {
		AppServices.getInstance().configManager.setLocale(newLocale);
		LocaleRestarter.restart(getActivity());

		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void selectCurrentLanguage() {
		currentLocale = AppServices.getInstance().configManager.getLocale();
		if (currentLocale == null) {
			return;
		}
		// Takes the first item whose locale equals the stored one; each item's getLocale() must
		// not be null here.
		for (int i = 0; i < languages.size(); i++) {
			Locale locale = languages.get(i).getLocale();
			if (locale.equals(currentLocale)) {
				selectedIndex = i;
				break;
			}
		}
	}

	private void bindItemClick() {
		languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped locale is applied at once; selectedIndex is not changed here.
				switchLanguage(languages.get(position).getLocale());
			}
		});
	}
	
	@Override
	public String getTitle() {
		return getResString(R.string.setting_title_app_language);
	}
	
	@Override
	protected boolean shouldShowToolbar() {
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.setting_fragment_app_language_layout, null);
		String[] specialLanguageCodes = getActivity().getResources().getStringArray(R.array.special_locale_codes);
		String[] specialLanguageDescriptions = getActivity().getResources().getStringArray(R.array.special_locale_names);
		HashMap<String, String> specialLanguages = new HashMap<>();
		// Codes and names are paired by index, and the loop stops at the shorter array: 3 codes
		// with 2 names give 2 entries. A repeated code keeps the last name.
		for (int i = 0; i < specialLanguageCodes.length; i++) {
			if (i == specialLanguageDescriptions.length) {
				break;
			}
			specialLanguages.put(specialLanguageCodes[i], specialLanguageDescriptions[i]);
		}
		languages = LanguageMgr.buildLanguageItems(specialLanguages);
		languageList = (ListView) view.findViewById(R.id.language_list);
		languageAdapter = new LanguageAdapter();
		languageList.setAdapter(languageAdapter);
		bindItemClick();

		// Runs after the adapter is attached; rows read selectedIndex when they are drawn, and
		// that happens after this method returns.
		selectCurrentLanguage();
		return view;
	}

	private class LanguageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return languages.size();
        }
        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	LanguageViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.language_choice_line, null);
                holder = new LanguageViewHolder();
                holder.checkImage = (ImageView) convertView.findViewById(R.id.dev_choice_cb);
                holder.nameText = (TextView)convertView.findViewById(R.id.dev_line_text);
                convertView.setTag(holder);
            } else {
                holder = (LanguageViewHolder)convertView.getTag();
            }
            holder.nameText.setText(languages.get(position).getName());
			// Every row gets its check image set, because recycled rows may still show the
			// previous state.
			if (position == selectedIndex) {
				holder.checkImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.comm_img_checkbox_full));
			} else {
				holder.checkImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.comm_img_checkbox_empty_gray));
			}
            return convertView;
        }
	}

    static class LanguageViewHolder {
        TextView nameText;
        ImageView checkImage;
    }
}
