/*
 * Builds the contacts screen from the registered contacts held by ContactCache, mapping each one
 * to a ContactVO for a ContactAdapter when the view is created. The home toolbar offers one of two
 * buttons. Normally it is an add-contact button that opens the system contact editor. When
 * HomeActivity's returnToChatList flag is set, it is a close button that clears the flag and shows
 * a new ChatListFragment. A search toolbar overlays the home toolbar, filters the adapter on every
 * query change and resets the filter when closed. This fragment subscribes to no bus events and
 * does not reload the list after onCreateView.
 */
package com.pelririx.app.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririx.app.R;
import com.pelririx.app.activity.ChatActivity;
import com.pelririx.app.activity.HomeActivity;
import com.pelririx.app.adapter.ContactAdapter;
import com.pelririx.app.dao.RegisteredContactDao;
import com.pelririx.app.model.ContactVO;
import com.pelririx.app.model.db.RegisteredContactDO;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.profile.ContactCache;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists registered contacts. When HomeActivity's returnToChatList flag is set (by ChatListFragment's
 * new-message icon), it acts as a "New Chat" picker. Tapping a contact opens ChatActivity for that
 * contact's chat id.
 */
public class ContactFragment extends Fragment {

    private Toolbar homeToolbar;
    private Toolbar searchToolbar;
    private Menu searchMenu;
    private MenuItem filterMenuItem;
    private RecyclerView contactRecyclerView;
    private ContactAdapter contactAdapter;
    private RegisteredContactDao registeredContactDao;
    /**
     * Host activity from onAttach; its flag accessors and showFragment are used below.
     */
    private HomeActivity homeActivity;
    private TextView titleView;
    private ImageView searchIcon;
    private ImageView addContactIcon;
    /**
     * Only shown in New Chat mode, where it takes the place of addContactIcon.
     */
    private ImageView closeIcon;

    public ContactFragment() {
        // Required empty public constructor
    }

    public static ContactFragment newInstance() {
        ContactFragment fragment = new ContactFragment();
        return fragment;
    }

    /**
     * The host must be a HomeActivity: the cast throws ClassCastException for any other Activity,
     * and later code calls HomeActivity-only methods on it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        super.onAttach(context);

        if (context instanceof Activity) {
            homeActivity = (HomeActivity) context;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so homeActivity is set; invalidating makes the activity rebuild its
        // options menu for this fragment.
        setHasOptionsMenu(true);
        homeActivity.invalidateOptionsMenu();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        homeToolbar = view.findViewById(R.id.toolbar_home);
        homeToolbar.invalidate();

        // The toolbar lives in this fragment's layout, so it is installed as the activity's action
        // bar each time the view is built.
        homeActivity.setSupportActionBar(homeToolbar);

        // Must run before the search icon's listener can fire, since that listener uses
        // searchToolbar and filterMenuItem.
        initSearchToolbar(view);

        titleView = homeToolbar.findViewById(R.id.title);
        titleView.setText("Contacts");

        addContactIcon = homeToolbar.findViewById(R.id.addContact);
        closeIcon = homeToolbar.findViewById(R.id.close);
        addContactIcon.setVisibility(View.VISIBLE);

        // The flag is read once, while the view is built; changing it later does not alter this
        // toolbar until the view is recreated.
        if(homeActivity.getReturnToChatList()) {
            addContactIcon.setVisibility(View.GONE);
            closeIcon.setVisibility(View.VISIBLE);
            titleView.setText("New Chat");
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the flag before switching, so the next ContactFragment opens in plain
                    // Contacts mode.
                    homeActivity.setReturnToChatList(false);
                    ChatListFragment chatListFragment = ChatListFragment.newInstance();
                    homeActivity.showFragment(chatListFragment);
                }
            });
        }

        // Set even in New Chat mode, where the icon is GONE. ACTION_INSERT on the contacts URI
        // asks the system contacts app to create a new contact.
        addContactIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactsIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

                startActivity(contactsIntent);
            }
        });

        searchIcon = homeToolbar.findViewById(R.id.searchIcon);
        searchIcon.setVisibility(View.VISIBLE);

        searchIcon.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // createCircularReveal needs API 21, so older devices just show the toolbar.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    revealSearchView(searchToolbar, 1, true, true);
                else
                    searchToolbar.setVisibility(View.VISIBLE);

                // Opens the SearchView; its later collapse runs the listener from
                // initSearchToolbar, which hides the overlay and resets the filter.
                filterMenuItem.expandActionView();
            }
        });



        contactRecyclerView = view.findViewById(R.id.contac_rv);
        contactRecyclerView.setHasFixedSize(true);
        // Default top-to-bottom layout, unlike the chat list's reversed one, so item 0 is at the
        // top.
        LinearLayoutManager llm = new LinearLayoutManager(homeActivity);
        contactRecyclerView.setLayoutManager(llm);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(contactRecyclerView.getContext(),
                llm.getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_rv));
        contactRecyclerView.addItemDecoration(dividerItemDecoration);


        // Must be set before setupContactAdapter, whose loadContacts passes it to ContactCache.
        registeredContactDao = RegisteredContactDao.getInstance(getActivity().getApplicationContext());


        setupContactAdapter();

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }



    /**
     * The overlay starts GONE. The search icon shows it, and the navigation button or a collapse
     * hides it again, each time calling resetFilter on the adapter.
     */
    public void initSearchToolbar(View view) {

        searchToolbar = view.findViewById(R.id.searchtoolbar);
        searchToolbar.invalidate();

        searchToolbar.setVisibility(View.GONE);

        if (searchToolbar != null) {
            searchToolbar.inflateMenu(R.menu.menu_search);
            searchMenu = searchToolbar.getMenu();

            searchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                        revealSearchView(searchToolbar, 1, true, false);
                    }
                    else {
                        searchToolbar.setVisibility(View.GONE);
                    }

                    contactAdapter.resetFilter();
                }
            });

            filterMenuItem = searchMenu.findItem(R.id.action_filter_search);

            // Collapsing the action item hides the overlay the same way as the navigation button.
            // Returning true from both callbacks lets the expand and the collapse proceed.
            MenuItemCompat.setOnActionExpandListener(filterMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                        revealSearchView(searchToolbar, 1, true, false);
                    else
                        searchToolbar.setVisibility(View.GONE);

                    contactAdapter.resetFilter();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });

            setupSearchView();

        }
    }

    /**
     * Restyles the SearchView's internal views through the support library's own view ids and
     * sends its query text to the adapter's filter.
     */
    public void setupSearchView() {

        SearchView searchView = (SearchView) searchMenu.findItem(
                R.id.action_filter_search).getActionView();
        searchView.setSubmitButtonEnabled(false);

        View searchPlate = searchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        ImageView searchCloseIcon = searchView.findViewById(R.id.search_close_btn);
        // Rotated 45 degrees and given the plus drawable; the chat list uses the same drawable
        // without rotation.
        searchCloseIcon.setRotation(45);
        searchCloseIcon.setImageResource(R.drawable.plus);
        EditText txtSearch =  searchView.findViewById(R.id.search_src_text);

        txtSearch.setHint("Search..");
        txtSearch.setHintTextColor(Color.DKGRAY);
        txtSearch.setTextColor(getResources().getColor(R.color.colorAccent));

        AutoCompleteTextView searchTextView = searchView.findViewById(R.id.search_src_text);
        // Reflection on TextView's private cursor field. If it fails, the exception is only
        // printed and the search keeps the default cursor.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, 0); //This sets the cursor resource ID to 0 or @null
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Both each text change and each submit filter the adapter with the full query; submit
        // also clears focus.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applyFilter(query);
                searchView.clearFocus();
                return true;
            }


            @Override
            public boolean onQueryTextChange(String newText) {
                applyFilter(newText);
                return true;
            }

            public void applyFilter(String query) {
                contactAdapter.filter(query);
            }
        });
    }

    /**
     * Same circular reveal as in the chat list. The centre x is width - (posFromRight * button -
     * button / 2), minus the overflow width when containsOverflow is set, and the radius equals
     * that x. For a 720 px view with 96 px buttons and a 64 px overflow: 720 - (96 - 48) = 672,
     * then 672 - 64 = 608.
     */
    public void revealSearchView(final View myView,int  posFromRight,boolean containsOverflow,final boolean isShow){

        int width=myView.getWidth();
        if(posFromRight>0)
            width -= (posFromRight * getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material)) - (getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) / 2);
        if(containsOverflow)
            width -= getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material);
        int cx=width;
        int cy=myView.getHeight()/2;

        Animator anim;
        if(isShow)
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0,(float)width);
        else
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy,(float)width, 0);

        anim.setDuration(220);

        // make the view invisible when the animation is done
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only hiding changes visibility at the end, to INVISIBLE; the pre-Lollipop
                // branches use GONE instead.
                if(!isShow) {
                    super.onAnimationEnd(animation);
                    myView.setVisibility(View.INVISIBLE);
                }
            }
        });

        // make the view visible
        if(isShow)
            myView.setVisibility(View.VISIBLE);

        // start the animation
        anim.start();


    }

    /**
     * A tap opens ChatActivity with the contact's chat id and display name. The returnToChatList
     * flag is not changed here, and onError does nothing.
     */
    private void setupContactAdapter() {

        contactAdapter = new ContactAdapter(loadContacts(),
                new ResponseCallback<ContactVO>() {
                    @Override
                    public void onSuccess(ContactVO contactVO) {

                        Intent intent = new Intent(homeActivity,
                                ChatActivity.class);

                        intent.putExtra("chat_id", contactVO.getChatId());
                        intent.putExtra("display_name", contactVO.getDisplayName());
                        startActivity(intent);

                    }

                    @Override
                    public void onError(BaseRes.Error error) {
                    }
                }, homeActivity);
        contactRecyclerView.setAdapter(contactAdapter);
    }



    /**
     * Copies every registered contact into a ContactVO, keeping ContactCache's order, with no
     * filtering or de-duplication.
     */
    private List<ContactVO> loadContacts() {
        List<ContactVO> contactVOs = new ArrayList<ContactVO>();

        List<RegisteredContactDO> registeredContactDOs = ContactCache.getRegisteredContacts(homeActivity, registeredContactDao);

        for (RegisteredContactDO registeredContactDO : registeredContactDOs) {

            ContactVO contactVO = new ContactVO();

            // A contact without a name is still listed, shown as "N/A".
            if(registeredContactDO.getName() !=null){

                contactVO.setDisplayName(registeredContactDO.getName());
            }

            else {

                contactVO.setDisplayName("N/A");
            }

            contactVO.setChatId(registeredContactDO.getChatId());
            contactVO.setMobileNumber(registeredContactDO.getMobileNumber());
            contactVO.setBlocked(registeredContactDO.isBlocked());

            contactVOs.add(contactVO);

        }
        return contactVOs;
    }



    @Override
    public void onStop(){
        super.onStop();

    }
}
