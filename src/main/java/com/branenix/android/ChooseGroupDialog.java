/*
 * Lets the user pick one leaf group from a tree of groups. The constructor flattens the given
 * groups into their leaves, meaning groups without subdivisions. GroupAdapter shows those leaves
 * and marks the selected one with a check icon. Tapping a different group selects it, reports it
 * to the listener and closes the dialog. Tapping the selected group clears the selection and keeps
 * the dialog open. The Cancel button, back or an outside tap cancels and calls
 * onGroupChooseCancel.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branenix.android.client.Group;

import java.util.ArrayList;
import java.util.List;

public class ChooseGroupDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	public interface ChooseGroupDialogListener {
		void onGroupChosen(Group g);
		void onGroupChooseCancel();
	}
	
	private ListView m_groupsListView;
	private GroupAdapter m_groupsAdapter;
	
	private final ChooseGroupDialogListener m_listener;
	private final List<Group> m_groupToChoose;
	private Group m_selectedGroup;
	
	public ChooseGroupDialog(List<Group> groups, ChooseGroupDialogListener listener) {
		this(groups, null, listener);
	}
	
	public ChooseGroupDialog(List<Group> groups, Group initialSelected, ChooseGroupDialogListener listener) {
		m_listener = listener;
		m_selectedGroup = initialSelected;
		// Flattened once here; both the adapter and onItemClick index this same list.
		m_groupToChoose = findGroupsToChoose(groups);
	}
	
	/**
	 * For the framework, which re-creates a shown dialog from saved state after a rotation or a
	 * restart. That copy has lost the caller's groups and listener, so it closes itself in onCreate.
	 */
	public ChooseGroupDialog() {
		this(new ArrayList<Group>(), null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			dismiss();
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// position maps straight into m_groupToChoose because the adapter shows that list in
		// order.
		Group touchedGroup = m_groupToChoose.get(position);
		
		// Groups are compared by identity, so the initial selection is marked only if it is the
		// same object found in the tree.
		if (touchedGroup == m_selectedGroup) {
			m_selectedGroup = null;
			m_groupsAdapter.notifyDataSetChanged();
		} else {
			m_selectedGroup = touchedGroup;
			m_groupsAdapter.notifyDataSetChanged();
		
			if (m_listener != null) {
				m_listener.onGroupChosen(m_selectedGroup);
			}
			
			// The listener hears the choice before the dialog closes.
			this.getDialog().dismiss();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (m_listener != null) {
			m_listener.onGroupChooseCancel();
		}
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Create AlertDialog Builder.
		AlertDialog.Builder campusDialogBuilder = new AlertDialog.Builder(getActivity());

		// Inflate view.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choose_campus, null);
		campusDialogBuilder.setView(view);

		// Build title and buttons.
		campusDialogBuilder.setTitle("Choose your campus");
		campusDialogBuilder.setCancelable(true);

		campusDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// cancel() rather than dismiss() is used so onCancel runs and the listener is
				// told.
				dialog.cancel();
			}

		});

		m_groupsListView = (ListView) view.findViewById(R.id.lvDCCampuses);
		m_groupsAdapter = new GroupAdapter();
		m_groupsListView.setAdapter(m_groupsAdapter);
		m_groupsListView.setOnItemClickListener(this);

		// Return the dialog.
		return campusDialogBuilder.create();
	}
	
	/**
	 * Depth-first, keeping tree order. For example, [A with subdivisions B and C, where C has D;
	 * E] gives [B, D, E]. An empty list gives an empty list.
	 */
	private static List<Group> findGroupsToChoose(final List<Group> groups) {
		List<Group> groupsToAdd = new ArrayList<Group>();
		
		for (Group g : groups) {
			if (g.GetSubdivisions().size() == 0) {
				groupsToAdd.add(g);
			} else {
				groupsToAdd.addAll(findGroupsToChoose(g.GetSubdivisions()));
			}
		}
		
		return groupsToAdd;
	}
	
	public static class GroupViewHolder {
		TextView groupName;
		ImageView groupIcon;
	}
	
	private class GroupAdapter extends ArrayAdapter<Group> {

		public GroupAdapter() {
			super(getActivity(), R.layout.list_item_choose_campus, m_groupToChoose);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {			
			View itemView = convertView;
			final Group group = m_groupToChoose.get(position);
			final GroupViewHolder holder;
			
			
			// Reuse ViewHolder.
			if (itemView == null) {
				holder = new GroupViewHolder();
				itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_choose_campus, parent, false);
				holder.groupName = (TextView) itemView.findViewById(R.id.tvChooseCampusName);
				holder.groupIcon = (ImageView) itemView.findViewById(R.id.ivChooseCampusIcon);
				itemView.setTag(holder);
			} else {
				holder = (GroupViewHolder) itemView.getTag();
			}
			
			if (group == m_selectedGroup) {
				holder.groupIcon.setImageResource(R.drawable.action_accept);
			} else {
				// Resource id 0 clears the icon, so a recycled row does not keep a stale check.
				holder.groupIcon.setImageResource(0);
			}

			// Setup Views.
			holder.groupName.setText(group.GetName());
			return itemView;
		}
	}
}
