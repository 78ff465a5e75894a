/*
 * Exercises the STA device list in SearchDeviceActivity and the GroupInfoDao and DeviceInfoDao
 * tables behind it. It covers selection by row and by group, adding, renaming and deleting groups
 * and devices, moving a device between groups, the long-press details dialog, and the reload after
 * a delete. Each UI test starts with startList or startApp, and then group index 0 is Group 1 and
 * index 1 is Ungrouped, where the scanned devices appear as ID2 then ID1. The helper row turns a
 * packed group or child position into the row now on screen, so views are looked up fresh after
 * each change rather than kept.
 */
package com.raltanor.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltanor.control.model.DeviceStatus;
import com.raltanor.control.model.LedDevice;
import com.raltanor.control.provider.DeviceInfoDao;
import com.raltanor.control.provider.GroupInfoDao;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The STA device list: group rows sorted by group id descending, "Group 1" then "Ungrouped". */
public class DeviceListTest extends LedAppTestBase {
    private static final String ID3 = "LED0000003";
    /**
     * Set by startList, or directly in a test, before any helper reads rows from it.
     */
    private ExpandableListView list;

    @Test
    public void selectsAndDeselectsADeviceAndAWholeGroup() throws Exception {
        startList(ID1, ID2);

        // Child 1 of Ungrouped is ID1, because ID2 is listed above it.
        clickChild(list, 1, 1);
        assertEquals(List.of(ID1), selectedIds());
        assertEquals(R.drawable.check_box_select, drawable(child(1, 1).findViewById(R.id.selectView)));
        clickChild(list, 1, 1);
        assertEquals(List.of(), selectedIds());
        assertEquals(R.drawable.check_box_normal, drawable(child(1, 1).findViewById(R.id.selectView)));

        click(group(1).findViewById(R.id.groupAllSelectView));
        // Select-all adds the group's devices in row order, ID2 then ID1, and a second click
        // removes them all.
        assertEquals(List.of(ID2, ID1), selectedIds());
        assertEquals(R.drawable.check_box_select, drawable(group(1).findViewById(R.id.groupAllSelectView)));
        click(group(1).findViewById(R.id.groupAllSelectView));
        assertEquals(List.of(), selectedIds());
    }

    @Test
    public void addsGroupsFromTheButtonAndFromTheGroupRow() throws Exception {
        SearchDeviceActivity search = startList(ID1);

        click(search.findViewById(R.id.addGroupButton));
        confirm("Tank");
        // The new group gets the next id and sorts first, since groups run by id descending;
        // Ungrouped moves to index 2 and stays expanded.
        waitFor("Tank listed", () -> groupNames().equals(List.of("Tank", "Group 1", "Ungrouped")));
        assertTrue("Ungrouped stays open", list.isGroupExpanded(2));
        assertEquals(ID1, text(child(2, 0), R.id.deviceidView));
        click(group(2).findViewById(R.id.groupAddView));
        confirm("Reef");
        waitFor("Reef listed", () -> groupNames().equals(List.of("Reef", "Tank", "Group 1", "Ungrouped")));
        // Group 1 holds id 1, Tank 2 and Reef 3, so the last group id is 3.
        assertEquals(3, GroupInfoDao.getLastGroupId(app));
    }

    @Test
    public void renamesADeviceAndMovesItToAnotherGroup() throws Exception {
        startList(ID1, ID2);

        click(child(1, 1).findViewById(R.id.editView));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(ID1, text(dialog, R.id.deviceIdView));
        ((Spinner) dialog.findViewById(R.id.groupSpinnerView)).setSelection(0);
        confirm("Desk");
        // The move is seen once Group 1, at index 0, holds one device.
        waitFor("moved to Group 1", () -> adapter().getChildrenCount(0) == 1);
        assertEquals("Desk", text(child(0, 0), R.id.deviceidView));
        assertEquals(1, adapter().getChildrenCount(1));
        LedDevice stored = DeviceInfoDao.getDeviceByDeviceId(app, ID1);
        assertEquals("Desk", stored.getAlias());
        assertEquals(1, stored.getGroupId());
    }

    @Test
    public void deletesADeviceRenamesAGroupAndDeletesAGroup() throws Exception {
        GroupInfoDao.insertGroup(app, 0, "Ungrouped");
        GroupInfoDao.insertGroup(app, 1, "A");
        GroupInfoDao.insertGroup(app, 2, "B");
        DeviceInfoDao.insertDevice(app, ID1, "", 1);
        DeviceInfoDao.insertDevice(app, ID2, "", 2);
        // The rows are stored before the start, so the list opens as B (2), A (1) and Ungrouped
        // (0), with ID3, which has no row of its own, under Ungrouped.
        list = startApp(ID1, ID2, ID3).findViewById(R.id.expandablelistview);
        pass(500);
        assertEquals(List.of("B", "A", "Ungrouped"), groupNames());

        click(child(2, 0).findViewById(R.id.deleteView));
        // A device with no alias is named by its id alone in the prompt.
        assertEquals("Delete \"" + ID3 + "\" ?", text(ShadowDialog.getLatestDialog(), R.id.messageView));
        confirm(null);
        waitFor("device gone", () -> adapter().getChildrenCount(2) == 0);
        assertNull(DeviceInfoDao.getDeviceByDeviceId(app, ID3));

        click(group(1).findViewById(R.id.groupEditView));
        confirm("Shelf");
        waitFor("group renamed", () -> groupNames().equals(List.of("B", "Shelf", "Ungrouped")));

        click(group(1).findViewById(R.id.groupDeleteView));
        assertEquals("Delete \"Shelf\" ?", text(ShadowDialog.getLatestDialog(), R.id.messageView));
        confirm(null);
        waitFor("group gone", () -> groupNames().equals(List.of("B", "Ungrouped")));
        // Deleting group A also deletes the devices stored with its id, here ID1, while B at index
        // 0 keeps ID2.
        assertTrue("its devices are gone", DeviceInfoDao.getDevicesByGroupId(app, 1).isEmpty());
        assertEquals("B still holds a device", View.VISIBLE, group(0).findViewById(R.id.groupAllSelectView).getVisibility());
    }

    /** The reload after a delete runs its task on a worker; a tap before its result lands is safe. */
    @Test
    public void aReloadChangesTheRowsOnTheMainThreadOnly() throws Exception {
        startList(ID1, ID2);
        List<Runnable> tasks = new ArrayList<>();
        // Task submissions are collected in a list instead of being run, so the reload's
        // background work can be started by hand.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        click(child(1, 0).findViewById(R.id.deleteView));
        confirm(null);
        later(500);
        // Running the task on a plain thread finishes its background part, but the result reaches
        // the rows only through the main looper, which has not run yet.
        Thread worker = new Thread(tasks.get(0));
        worker.start();
        worker.join();
        assertEquals("rows unchanged until the main thread takes the result", 2, adapter().getChildrenCount(1));

        // The tap on row 1 hits ID1, which is still shown there, so ID1 is selected. After that
        // the reload's result lands and leaves ID1 as the single row, since ID2 was the row
        // deleted.
        clickChild(list, 1, 1);
        assertEquals(List.of(ID1), selectedIds());
        assertEquals(1, adapter().getChildrenCount(1));
        assertEquals(ID1, text(child(1, 0), R.id.deviceidView));
    }

    /** Drawn as on a phone, with real text sizes, on the default 320x470 screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longPressShowsDetailsAndResetsThatDevice() throws Exception {
        startList(ID1, ID2);
        // With native graphics the text is really measured, so the line count and the ellipsis
        // count show whether the group name fits on one line.
        assertEquals("group name on one line", 1, ((TextView) group(1).findViewById(R.id.groupNameView)).getLineCount());
        assertEquals(0, ((TextView) group(1).findViewById(R.id.groupNameView)).getLayout().getEllipsisCount(0));

        assertTrue(child(1, 1).performLongClick());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(ID1, text(dialog, R.id.titleView1));
        later(20);
        View close = dialog.findViewById(R.id.cancelButton);
        // Once laid out, Close must be as tall as the reset button, so that it is not clipped.
        assertEquals("Close shows whole", dialog.findViewById(R.id.factoryRecoveryButton).getHeight(), close.getHeight());

        click(dialog.findViewById(R.id.factoryRecoveryButton));
        assertEquals("Setting, please wait…", text(dialog, R.id.factoryRecoveryHintView));
        // The reset goes to the long-pressed device alone: ID1 answers once with code 88, and ID2
        // gets no 08 command.
        waitFor("device reset", () -> answered(ID1, "88") == 1);
        later(1500);
        assertEquals("Done", text(dialog, R.id.factoryRecoveryHintView));
        assertEquals(0, received(ID2, "08"));
    }

    @Test
    public void groupIsAllSelectedOnlyWhenEachDeviceIsAndDeselectGoesById() throws Exception {
        SearchDeviceActivity search = startList(ID1, ID2);

        // The group's box stays unticked while only one of its two devices is selected.
        clickChild(list, 1, 0);
        assertEquals(R.drawable.check_box_normal, drawable(group(1).findViewById(R.id.groupAllSelectView)));
        clickChild(list, 1, 1);
        assertEquals(R.drawable.check_box_select, drawable(group(1).findViewById(R.id.groupAllSelectView)));

        Object selected = adapter().getChild(1, 1);
        click(search.findViewById(R.id.searchButton));
        // The rescan replaces the row objects. Clicking row 1 again must deselect ID1 by its
        // device id, leaving only ID2, rather than adding the new object as another entry.
        waitFor("rows rebuilt by the rescan", () -> adapter().getChildrenCount(1) == 2 && adapter().getChild(1, 1) != selected);
        clickChild(list, 1, 1);
        assertEquals(List.of(ID2), selectedIds());
        assertEquals(R.drawable.check_box_normal, drawable(group(1).findViewById(R.id.groupAllSelectView)));
    }

    @Test
    public void groupAndDeviceRowsKeepTheirIdsOrderAndGroups() {
        // With no group stored, the last group id is -1.
        assertEquals(-1, GroupInfoDao.getLastGroupId(app));
        GroupInfoDao.insertGroup(app, 1, "A");
        GroupInfoDao.insertGroup(app, 3, "C");
        GroupInfoDao.insertGroup(app, 2, "B");
        // The last group id is the highest, 3, not the one inserted last, 2.
        assertEquals(3, GroupInfoDao.getLastGroupId(app));
        List<DeviceStatus> groups = GroupInfoDao.getAllGroups(app);
        assertEquals(List.of("C", "B", "A"), groups.stream().map(DeviceStatus::getName).collect(Collectors.toList()));
        // Update and delete both go by row id; deleting C (3) makes 2 the last id.
        GroupInfoDao.updateGroup(app, groups.get(1).getRowId(), 2, "B2");
        GroupInfoDao.deleteById(app, groups.get(0).getRowId());
        assertEquals(List.of("B2", "A"), GroupInfoDao.getAllGroups(app).stream().map(DeviceStatus::getName).collect(Collectors.toList()));
        assertEquals(2, GroupInfoDao.getLastGroupId(app));

        DeviceInfoDao.insertDevice(app, ID1, "", 0);
        DeviceInfoDao.insertDevice(app, ID2, "Two", 2);
        DeviceInfoDao.insertDevice(app, ID3, "", 2);
        // Group 2 comes back with ID3 listed before ID2.
        assertEquals(List.of(ID3, ID2), ids(DeviceInfoDao.getDevicesByGroupId(app, 2)));
        LedDevice two = DeviceInfoDao.getDeviceByDeviceId(app, ID2);
        assertEquals("Two", two.getAlias());
        assertEquals(2, two.getGroupId());
        // The update by row id keeps the device id and changes the alias and group, moving ID2
        // into group 0 ahead of ID1.
        DeviceInfoDao.updateDevice(app, two.getId(), ID2, "Moved", 0);
        assertEquals(List.of(ID2, ID1), ids(DeviceInfoDao.getDevicesByGroupId(app, 0)));
        // deleteByGroupId removes ID3 with group 2; deleteById then removes the moved ID2, leaving
        // ID1 alone in group 0.
        DeviceInfoDao.deleteByGroupId(app, 2);
        assertEquals(List.of(), ids(DeviceInfoDao.getDevicesByGroupId(app, 2)));
        DeviceInfoDao.deleteById(app, two.getId());
        assertNull(DeviceInfoDao.getDeviceByDeviceId(app, ID2));
        assertEquals(List.of(ID1), ids(DeviceInfoDao.getDevicesByGroupId(app, 0)));
    }

    /** Starts the app and lets the start's second scan round reload the list. */
    private SearchDeviceActivity startList(String... ids) throws Exception {
        SearchDeviceActivity search = startApp(ids);
        list = search.findViewById(R.id.expandablelistview);
        // pass(500) covers the second scan round of the start, after which both default groups
        // show and Ungrouped holds every id.
        pass(500);
        assertEquals(List.of("Group 1", "Ungrouped"), groupNames());
        assertEquals(ids.length, adapter().getChildrenCount(1));
        return search;
    }

    /** Types the name, if any, into the latest dialog and presses its OK. */
    private void confirm(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (name != null) {
            // A group dialog has groupNameView and a device dialog deviceNameView; whichever one
            // exists takes the name, and null skips typing for delete prompts.
            EditText edit = dialog.findViewById(R.id.groupNameView) != null
                    ? dialog.findViewById(R.id.groupNameView) : dialog.findViewById(R.id.deviceNameView);
            edit.setText(name);
        }
        click(dialog.findViewById(R.id.okButton));
    }

    private ExpandableListAdapter adapter() {
        return list.getExpandableListAdapter();
    }

    private List<String> groupNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter().getGroupCount(); i++) {
            // Each group entry in the adapter is a DeviceStatus.
            names.add(((DeviceStatus) adapter().getGroup(i)).getName());
        }
        return names;
    }

    private static List<String> selectedIds() {
        return ids(LedApplication.getInstance().selectedDevices);
    }

    private static List<String> ids(List<LedDevice> devices) {
        return devices.stream().map(LedDevice::getDeviceId).collect(Collectors.toList());
    }

    private View group(int group) {
        return row(ExpandableListView.getPackedPositionForGroup(group));
    }

    private View child(int group, int child) {
        return row(ExpandableListView.getPackedPositionForChild(group, child));
    }

    private View row(long packed) {
        // later(20) lets the list lay out first. The flat position minus the first visible one is
        // the row's index among the children on screen, so a row scrolled out of view gives null.
        later(20);
        return list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
    }
}
