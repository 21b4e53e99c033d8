/*
 * Builds one tab per entry of R.array.days and, whenever a tab is selected, reloads all
 * Programation rows, keeps those flagged for that weekday and shows them sorted by start in an
 * AdapterProgramation list.
 */
package com.tt.inovanex.programation;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.orm.SugarRecord;
import com.tt.inovanex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The schedule: a tab per weekday, Monday first, listing that day's programmes by start time.
 */
public class DaysTabActivity extends AppCompatActivity {

    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_days_tab);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Programación");
        }
        lv = findViewById(R.id.lv);
        TabLayout tabs = findViewById(R.id.tabs);
        // Registered before the tabs are added: TabLayout selects the first tab added, so that
        // call shows Monday's list with no separate first load.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showDay(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // R.array.days must be in Monday-to-Sunday order, matching the flag array in showDay.
        for (String day : getResources().getStringArray(R.array.days))
            tabs.addTab(tabs.newTab().setText(day));
    }

    /**
     * @param day 0 for Monday to 6 for Sunday, the order of the tabs
     */
    private void showDay(int day) {
        List<Programation> programs = new ArrayList<>();
        // Reads the whole table on every tab change; nothing is cached.
        for (Programation p : SugarRecord.listAll(Programation.class)) {
            // Indexed by tab position, so position 2 picks isMiercoles.
            boolean[] days = {p.isLunes(), p.isMartes(), p.isMiercoles(), p.isJueves(), p.isViernes(), p.isSabado(), p.isDomingo()};
            if (days[day])
                programs.add(p);
        }
        Collections.sort(programs, new Comparator<Programation>() {
            public int compare(Programation p1, Programation p2) {
                // Starts are the parsed "HH:mm" values, so "08:00" sorts before "21:30"; equal
                // starts keep their table order, since Collections.sort is stable.
                return Long.valueOf(p1.getStart()).compareTo(p2.getStart());
            }
        });
        lv.setAdapter(new AdapterProgramation(this, programs));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
