/*
 * Feeds an expandable list with device groups and, under each, the devices listed for that group.
 * Group order comes from the groups list, and each group's id picks its devices from the map. Both
 * collections are held by reference, so the caller changes them and then calls
 * notifyDataSetChanged to redraw. Row icons call back into the owning fragment with list positions
 * rather than objects, so the fragment resolves positions against the same lists.
 */
package com.raltanor.control.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltanor.control.R;
import com.raltanor.control.util.CommonUtils;
import com.raltanor.control.model.DeviceStatus;
import com.raltanor.control.model.LedDevice;

import java.util.List;
import java.util.Map;

/**
 * Two-level list. Each DeviceStatus is a group, and its group id is the key into devicesByGroup for
 * that group's devices.
 */
public class DeviceListAdapter extends BaseExpandableListAdapter {

    /**
     * Used to inflate rows and read colours, and passed on to every fragment dialog call.
     */
    private Activity activity = null;
    private DeviceListFragment fragment = null;

    /**
     * A position in this list is the groupPosition used by every method here.
     */
    private List<DeviceStatus> groups = null;
    /**
     * Keyed by DeviceStatus group id, not by position; a group with no entry has no children.
     */
    private Map<Integer, List<LedDevice>> devicesByGroup = null;

    public DeviceListAdapter(Activity activity, DeviceListFragment fragment,
                             List<DeviceStatus> groups, Map<Integer, List<LedDevice>> childrenItems) {
        super();
        this.activity = activity;
        this.fragment = fragment;
        this.groups = groups;
        this.devicesByGroup = childrenItems;
    }

    /**
     * Returns null for a null status, a negative group id, a group id with no list, or a child index
     * outside the list.
     */
    private LedDevice getDeviceAt(final int groupPosition, final int childPosition) {
        // groupPosition must be a valid index into groups; only the later lookups are checked.
        DeviceStatus status = groups.get(groupPosition);
        if(status == null)
            return null;

        int groupId = status.getGroupId();
        if(groupId < 0)
            return null;

        List<LedDevice> devices = devicesByGroup.get(groupId);
        if(devices == null)
            return null;

        // For a list of 3 devices, childPosition 3 returns null instead of throwing.
        if(childPosition < 0 || childPosition >= devices.size())
            return null;

        return devices.get(childPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A null status or negative group id means the group has no children.
        DeviceStatus status = groups.get(groupPosition);
        int groupId = status == null ? -1 : status.getGroupId();
        if(groupId < 0)
            return null;

        // Unlike getDeviceAt, the child index is not range-checked here, so it must be below
        // getChildrenCount for this group.
        List<LedDevice> items = devicesByGroup.get(groupId);
        return (items != null) ? items.get(childPosition) : null;
    }

    /**
     * Casts the result of getChild, so it is only valid for positions that getChildrenCount
     * counts.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The device's row id, so an id stays with its device when items are inserted or removed.
        return ((LedDevice) getChild(groupPosition, childPosition)).getId();
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only a new row is inflated.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.activity.getApplicationContext());
            convertView = inflater.inflate(R.layout.device_list_item_child, null);
        }

        ImageView selectView = (ImageView)convertView.findViewById(R.id.selectView);
        TextView devIdView = (TextView)convertView.findViewById(R.id.deviceidView);
        TextView timeView = (TextView)convertView.findViewById(R.id.timeView);
        ImageView editView = (ImageView)convertView.findViewById(R.id.editView);
        ImageView deleteView = (ImageView)convertView.findViewById(R.id.deleteView);

        // When no device is found, the row's text and icons are left as they were, whether freshly
        // inflated or recycled.
        LedDevice item = getDeviceAt(groupPosition, childPosition);
        if (item != null) {
            String name = CommonUtils.getDeviceName(item);
            devIdView.setText(name);

            // The second line is the mode code followed by the time formatted from the clock hour and
            // minute.
            String mode = CommonUtils.getModeCode(item.getMode());
            // The online state sets the colour of both text lines.
            if(item.isOnline()) {
                devIdView.setTextColor(this.activity.getResources().getColor(R.color.online_color));
                timeView.setTextColor(this.activity.getResources().getColor(R.color.online_color));
            }
            else {
                devIdView.setTextColor(this.activity.getResources().getColor(R.color.offline_color));
                timeView.setTextColor(this.activity.getResources().getColor(R.color.offline_color));
            }
            timeView.setText(mode + "  " + CommonUtils.formatTime(item.getClockHour(), item.getClockMinute()));

            // The check box shows the device's checked flag.
            if(item.isChecked()) {
                selectView.setImageResource(R.drawable.check_box_select);
            }
            else {
                selectView.setImageResource(R.drawable.check_box_normal);
            }
        }

        // Listeners are set on every bind so the captured positions match what this row now shows.
        editView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showRenameDeviceDialog(activity, groupPosition, childPosition);
            }
        });

        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes 2 with both positions; the group row passes 1 with child position 0.
                fragment.showDeleteDialog(activity, 2, groupPosition, childPosition);
            }
        });

        return convertView;
    }

    /**
     * Same lookup as getChild: a null status, a negative id or a missing list all count as 0. For
     * example, group id 3 with no map entry gives 0.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        DeviceStatus status = groups.get(groupPosition);
        int groupId = status == null ? -1 : status.getGroupId();
        if(groupId < 0)
            return 0;

        List<LedDevice> items = devicesByGroup.get(groupId);
        return (items != null) ? items.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Returns the status's group id rather than the position, and expects a non-null status at
        // this position.
        return groups.get(groupPosition).getGroupId();
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.activity.getApplicationContext());
            convertView = inflater.inflate(R.layout.device_list_item_group, null);
        }

        ImageView iconView = (ImageView)convertView.findViewById(R.id.groupIcon);
        TextView groupNameView = (TextView)convertView.findViewById(R.id.groupNameView);
        ImageView addIconView = (ImageView)convertView.findViewById(R.id.groupAddView);
        ImageView allSelectView = (ImageView)convertView.findViewById(R.id.groupAllSelectView);
        ImageView editView = (ImageView)convertView.findViewById(R.id.groupEditView);
        ImageView deleteView = (ImageView)convertView.findViewById(R.id.groupDeleteView);

        // With no groups there is nothing to bind, so the view is returned unfilled.
        if (groups.size() <= 0) {
            return convertView;
        }

        final DeviceStatus status = groups.get(groupPosition);
        groupNameView.setText(status.getName());

        if(isExpanded) {
            iconView.setImageResource(R.drawable.group_icon_arrow2);
        }
        else {
            iconView.setImageResource(R.drawable.group_icon_arrow1);
        }

        // Only the group with id 0 shows the add-group icon.
        if(status.getGroupId() == 0) {
            addIconView.setVisibility(View.VISIBLE);
        }
        else {
            addIconView.setVisibility(View.GONE);
        }

        // The group's allChecked flag is its select-all state.
        if(status.isAllChecked()) {
            allSelectView.setImageResource(R.drawable.check_box_select);
        }
        else {
            allSelectView.setImageResource(R.drawable.check_box_normal);
        }

        // Hidden first on every bind so a recycled row does not keep a visible select-all from
        // another group.
        allSelectView.setVisibility(View.GONE);
        // Select-all shows only when that group's list is not empty.
        if(status.getGroupId() >= 0) {
            List<LedDevice> list = devicesByGroup.get(status.getGroupId());
            if(list != null && list.size() > 0)
                allSelectView.setVisibility(View.VISIBLE);
        }

        // Set on every group row, though only the id 0 row makes the icon visible.
        addIconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showAddGroupDialog(activity);
            }
        });

        allSelectView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the icon immediately and then passes the new state to the fragment for
                // this group's id.
                if(status.isAllChecked()) {
                    allSelectView.setImageResource(R.drawable.check_box_normal);
                    fragment.setGroupSelected(false, status.getGroupId());
                }
                else {
                    allSelectView.setImageResource(R.drawable.check_box_select);
                    fragment.setGroupSelected(true, status.getGroupId());
                }
            }
        });

        editView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showRenameGroupDialog(activity, groupPosition);
            }
        });

        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes 1 with child position 0, since a group row has no child.
                fragment.showDeleteDialog(activity, 1, groupPosition, 0);
            }
        });

        return convertView;
    }

    /**
     * Lets the list keep expansion and selection across refreshes by id, so ids from getGroupId
     * and getChildId must not change for the same item.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Only forwards to the base class, which tells the list to rebind from groups and
     * devicesByGroup.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
