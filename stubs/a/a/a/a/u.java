/*
 * Stand-in for the obfuscated support-library class ListFragment: a fragment whose view is a
 * platform ListView.
 */
package a.a.a.a;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class u extends g {

    @Override
    public View i0(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final ListView list = new ListView(v());
        list.setId(android.R.id.list);
        return list;
    }

    /** getListView; null while there is no view */
    public ListView n1() {
        return (ListView) N();
    }

    /** setListAdapter */
    public void p1(final ListAdapter adapter) {
        n1().setAdapter(adapter);
    }
}
