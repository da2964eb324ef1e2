/*
 * Lets the user pick a country. The JsonRootBean list passed as "Ibean" becomes a list of display
 * names, each row shows a name and a flag image from the assets, and a tap returns that name to
 * the caller with RESULT_OK and closes the screen. Without the extra the list is empty.
 */
package com.garveren.dvb;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garveren.dvb.utils.CountryFromTxt;
import com.garveren.modellibrary.model.JsonRootBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the countries of the frequency table (extra "Ibean") by name and flag; the chosen name
 * goes back as extra "countryName".
 */
public class SelectCountryAndRegion extends AppCompatActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_country_layout);
        List<JsonRootBean> beans = (List<JsonRootBean>) getIntent().getSerializableExtra("Ibean");
        final List<String> names = new ArrayList<>();
        if (beans != null) {
            for (JsonRootBean bean : beans) {
                // Each country name is upper-cased before CountryFromTxt.getCountryName maps it;
                // the mapped name is used as row text, as flag file name and as the result, so
                // names and flag files must match.
                names.add(CountryFromTxt.getCountryName(bean.getCountryname().toUpperCase(), true));
            }
        }
        ListView list = (ListView) findViewById(R.id.lv_country);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.country_item, R.id.tv_country_name, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView recycles convertView and puts the name into tv_country_name; only
                // the flag is set here.
                View view = super.getView(position, convertView, parent);
                ImageView flag = (ImageView) view.findViewById(R.id.iv_country_flag);
                try {
                    // For a name X the asset path is "128/X.png"; when it is missing the flag is
                    // cleared, so a recycled row does not keep another country's image.
                    InputStream is = getAssets().open("128/" + names.get(position) + ".png");
                    flag.setImageBitmap(BitmapFactory.decodeStream(is));
                    is.close();
                } catch (IOException e) {
                    flag.setImageDrawable(null);
                }
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("countryName", names.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
