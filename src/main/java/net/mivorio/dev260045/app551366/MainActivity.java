/*
 * Builds its whole UI in code. onCreate reads the package's declared activities into stations and
 * their labels into a parallel list, and the click handler maps the tapped position back to
 * stations to launch that class.
 */
package net.mivorio.dev260045.app551366;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists every station activity that the manifest declares, by its label, and
 * starts the chosen one.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private final List<ActivityInfo> stations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> labels = new ArrayList<>();
        try {
            // GET_ACTIVITIES is needed for the activities array to be filled in. If the lookup
            // fails, both lists stay empty and the screen shows no rows.
            ActivityInfo[] activities = getPackageManager()
                .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // Skipping this activity keeps the launcher out of its own list. stations and
                // labels grow together, so an index in one names the same entry in the other.
                if (!info.name.equals(getClass().getName())) {
                    stations.add(info);
                    labels.add(info.loadLabel(getPackageManager()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, stations.get(position).name));
    }
}
