/*
 * Builds its list view in code from TITLES, resolving each string resource once in onCreate, and
 * handles the taps itself. SECTIONS and TITLES are parallel: the row at a position shows TITLES at
 * that index and opens the activity named by SECTIONS at the same index, so both arrays must keep
 * the same length and order.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the five sections by their titles and opens the chosen screen by class name.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	static final String[] SECTIONS = {"Audio218672", "Audio218677", "Audio218682", "Audio572896", "Audio572899"};
	static final int[] TITLES = {R.string.Audio218672_activity_title, R.string.Audio218677_activity_title,
			R.string.Audio218682_activity_title, R.string.Audio572896_activity_title, R.string.Audio572899_activity_title};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for(int i = 0; i < titles.length; i++) {
			titles[i] = this.getString(TITLES[i]);
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		this.setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The class name is the package name plus the section, e.g. row 2 starts <package
		// name>.Audio218682.
		this.startActivity(new Intent().setClassName(this, this.getPackageName() + "." + SECTIONS[position]));
	}
}
