// Stand-in for the maker's promotion library, which no registry serves.
package net.fenvaro.android.xmlparser;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The promoted apps, each row its name and description; a tap opens its store page.
 */
public class GiftActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PromotionManager.appInfoList == null) {
            PromotionManager.loadAppInfo(this, list -> {
                PromotionManager.setAppInfoList(list);
                return true;
            });
        }
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        if (PromotionManager.appInfoList != null) {
            for (AppInfo appInfo : PromotionManager.appInfoList) {
                Map<String, String> row = new HashMap<>();
                row.put("name", appInfo.name);
                row.put("description", appInfo.description);
                rows.add(row);
            }
        }
        setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "description"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        PromotionManager.openStorePage(this, PromotionManager.appInfoList.get(position));
    }
}
