package com.raltanor.control;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;

public class SearchScreenTest extends LedAppTestBase {

    @Test
    public void startScansAndListsTheDevicesInTheFirstGroup() throws Exception {
        SearchDeviceActivity search = startApp(ID1, ID2);

        assertEquals("STA Mode", ((TextView) search.findViewById(R.id.titleView)).getText().toString());
        ExpandableListView list = search.findViewById(R.id.expandablelistview);
        waitFor("both devices listed", () -> list.getExpandableListAdapter().getChildrenCount(1) == 2);
        assertEquals("Ungrouped", ((com.raltanor.control.model.DeviceStatus) list.getExpandableListAdapter().getGroup(1)).getName());
        assertEquals(View.VISIBLE, search.findViewById(R.id.staFragmentContainer).getVisibility());
        assertEquals(1, answered(ID1, "81"), 1);
    }
}
