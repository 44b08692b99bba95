/*
 * Adapts phone-book ContactInfo rows for a ListView and implements SectionIndexer so a letter
 * slide bar can jump to sections. buildSectionIndex turns per-letter counts into start positions
 * once, at construction. A label-to-start map answers getPositionForSection, and a sorted start
 * array answers getSectionForPosition. getView binds name, number, photo and header, and attaches
 * a per-row click listener whose action depends on sourceType. The contacts list must already be
 * ordered by sortRules, with charCounts[i] rows under letter i, since both headers and jumps
 * assume that layout.
 */
package com.garnonia.zhifu.wallet.activity.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ContactInfo;
import com.garnonia.zhifu.wallet.activity.control.widget.ContactSlideBar;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.modules.mobilerecharge.SelectRechargeNumberActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ContactSectionAdapter extends BaseAdapter implements SectionIndexer {

    private LayoutInflater inflater;

    private ArrayList<String> sortRules; //排序的字符
    private ArrayList<ContactInfo> contacts;

    private Context context;

    // 每个字符的好友数量
    private int[] charCounts;

    private String searchText;
    /**
     * "" sends taps to contactClickListener, and "from_selectrechargenumber" returns the number to
     * SelectRechargeNumberActivity; only the second constructor sets it.
     */
    private String sourceType="";

    /**
     * Loads each contact's photo into the avatar view by photo id in getView.
     */
    private ContactPhotoLoader photoLoader;
    private ContactClickListener contactClickListener;
    /**
     * Section letter to first row position, filled by buildSectionIndex.
     */
    private HashMap<String, Integer> positionBySection;
    /**
     * First row of each section in sortRules order; the values never decrease, which the binary
     * search in getSectionForPosition relies on.
     */
    private int[] sectionStarts;
    private String[] sectionLetters;

    public interface ContactClickListener {
        void onContactClick(ContactInfo contact);

    }


    public ContactSectionAdapter(final PhoneContactsActivity context,
                                 ArrayList<String> sortRuleInList,
                                 ArrayList<com.garnonia.zhifu.wallet.activity.bean.ContactInfo> resortedFriList,
                                 int[] sectionCounts, String searchBarStr,
                                 ContactPhotoLoader photoLoader
    ) {
        super();
        inflater = LayoutInflater.from(context);
        sortRules = sortRuleInList;
        contacts = resortedFriList;
        charCounts = sectionCounts;
        searchText = searchBarStr;

        this.context=context;
        this.photoLoader=photoLoader;
        this.buildSectionIndex();

    }

    public ContactSectionAdapter(final SelectRechargeNumberActivity context,
                                 ArrayList<String> sortRuleInList,
                                 ArrayList<com.garnonia.zhifu.wallet.activity.bean.ContactInfo> resortedFriList,
                                 int[] sectionCounts, String searchBarStr,
                                 String type, ContactPhotoLoader photoLoader){

        super();
        inflater = LayoutInflater.from(context);
        sortRules = sortRuleInList;
        contacts = resortedFriList;
        charCounts = sectionCounts;
        searchText = searchBarStr;
        sourceType=type;
        this.context=context;
        this.photoLoader=photoLoader;

        this.buildSectionIndex();
    }

    /**
     * Prefix sums of charCounts give each section's first row. Letters [A,B,C] with counts [2,0,3]
     * give starts [0,2,2] and map A->0, B->2, C->2. If either input is null or their lengths
     * differ, the map stays empty and sectionStarts and sectionLetters stay null.
     */
    private void buildSectionIndex() {
        // Created before the null checks so getPositionForSection can always query it.
        this.positionBySection =new HashMap<String, Integer>();

        if (this.sortRules == null || this.charCounts == null) {
            return;
        }
        if (this.sortRules.size() == this.charCounts.length){
            this.sectionStarts =new int[sortRules.size()];
            this.sectionLetters =new String[this.sortRules.size()];
            for (int i = 0; i < sortRules.size(); i++) {
                this.sectionLetters[i]=sortRules.get(i);
                if (i > 0) {
                    this.sectionStarts[i] = this.sectionStarts[i - 1] + this.charCounts[i - 1];
                }else{
                    this.sectionStarts[i]=0;
                }
                // A repeated letter in sortRules overwrites the earlier start in the map.
                this.positionBySection.put(this.sectionLetters[i], this.sectionStarts[i]);
            }
        }


    }


    public void setSearchText(String searchBarStr) {
        searchText = searchBarStr;
    }


    /**
     * Swaps only the rows; the section index keeps the starts built at construction.
     */
    public void setContacts(ArrayList<com.garnonia.zhifu.wallet.activity.bean.ContactInfo> resortedFriList) {
        contacts = resortedFriList;
    }


    @Override
    public int getCount() {
        // A null list counts as empty.
        return contacts==null?0:contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setContactClickListener(ContactClickListener mContactClickListener){
        contactClickListener=mContactClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        // Read once and captured by the click listener below, so a tap acts on the contact bound
        // at this moment.
        final ContactInfo contact=contacts.get(position);


        if (convertView == null) {
            holder = new ContactViewHolder();
            convertView = inflater.inflate(R.layout.contacts_item, null);
            holder.sortView = (TextView) convertView.findViewById(R.id.textview_contacts_contact_sort);
            holder.sortLine = convertView.findViewById(R.id.textview_contacts_contact_sortline);

            holder.avatarView = (RecyclingImageView) convertView.findViewById(R.id.imageview_contacts_contact_list_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.textview_contacts_contact_list_realname);
            holder.phoneView = (TextView) convertView.findViewById(R.id.textview_contacts_contact_list_phonenum);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_contacts_contact_item);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        String realName = "";

        // A null primary name shows as empty text; the secondary name, shown in the phone view, is
        // also the number passed back on recharge selection.
        if(contact.getPrimaryName()!=null)
            realName= contact.getPrimaryName();

        String phoneNum= contact.getSecondaryName();

        holder.phoneView.setText(phoneNum);
        holder.nameView.setText(realName);


        photoLoader.loadPhoto(holder.avatarView,contact.getPhotoId());

        // searchText must be non-null; headers show only while it is empty.
        if (searchText.equals("")) {
            holder.itemLayout.setVisibility(View.VISIBLE);
            int numberCharacter = getCharacterIndex(position);

            if(numberCharacter != -1) {
                holder.sortView.setText(sortRules.get(numberCharacter).toUpperCase());
                holder.sortView.setVisibility(View.VISIBLE);
                holder.sortLine.setVisibility(View.VISIBLE);
            } else {
                holder.sortView.setVisibility(View.GONE);
                holder.sortLine.setVisibility(View.GONE);
            }

        } else {
            holder.sortView.setVisibility(View.GONE);
            holder.sortLine.setVisibility(View.GONE);
        }

        // A new listener per bind replaces the one left from the view's previous row. The two
        // sourceType checks are independent, and the recharge branch casts context, which holds
        // only when the SelectRechargeNumberActivity constructor was used.
        holder.itemLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(sourceType.equals("") && contactClickListener != null && contact != null)
                    contactClickListener.onContactClick(contact);

                if(sourceType.equals("from_selectrechargenumber")){
                    SelectRechargeNumberActivity activity = (SelectRechargeNumberActivity)context;
                    activity.returnSelectedNumber(contact.getSecondaryName(), contact.getPrimaryName());
                }
            }
        });

        return convertView;
    }

    /**
     * The first non-empty section whose start equals the position wins. With counts [2,0,3],
     * position 2 returns 2, so an empty section's letter is never shown.
     */
    private int getCharacterIndex(int position) {
        int sumFri = 0;
        int size = sortRules.size();
        for (int i = 0; i < size; i++) {
            if (position == sumFri && charCounts[i] > 0) {
                return i;
            }
            sumFri += charCounts[i];
        }
        return -1;
    }

    private static class ContactViewHolder {
        private TextView sortView;
        private View sortLine;
        private TextView nameView;
        private TextView phoneView;
        private LinearLayout itemLayout;
        private RecyclingImageView avatarView;
    }

    /**
     * @see android.widget.SectionIndexer#getSections()
     */
    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * @see android.widget.SectionIndexer#getPositionForSection(int)
     */
    @Override
    public int getPositionForSection(int section) {
        // Maps a slide bar index to its label with ContactSlideBar.getSectionLabel and looks up
        // that label's first row; negative indexes and labels with no entry give -1.
        int resultInt = -1;
        if (section >= 0) {
            String sectionLabel= ContactSlideBar.getSectionLabel(section);
            if(this.positionBySection.containsKey(sectionLabel)){
                resultInt = this.positionBySection.get(sectionLabel);
            }else{
                resultInt = -1;
            }
        } else {
            resultInt = -1;
        }
        return resultInt;
    }

    /**
     * @see android.widget.SectionIndexer#getSectionForPosition(int)
     */
    @Override
    public int getSectionForPosition(int position) {
        int section=-1;
        // Positions outside the list return -1.
        if (position < 0 ||position >= this.getCount()) {
            section =-1;
        }else{

            // Gives a section index only when position is exactly a section start; positions
            // inside a section produce a negative search result and so -1. With equal starts such
            // as [0,2,2], Arrays.binarySearch does not say which of the equal indexes it returns.
            section =Arrays.binarySearch(this.sectionStarts, position);
            if(section<0) {

                section = -1;
            }
        }
        return section;
    }

}
