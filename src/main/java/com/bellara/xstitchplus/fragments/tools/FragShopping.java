/*
 * Shows the signed-in user's shopping list and lets the user add, rename, strike through, delete
 * and share items. The items are stored as Parse objects of class shopping_list with a name, an
 * owner and an optional active flag. getData queries the items owned by the current user, sorted
 * by name, and hands them to the adapter. Each successful add, edit, toggle or delete calls
 * getData again, so the list is reloaded from the query rather than patched locally. Tapping a row
 * opens an edit dialog whose buttons route to those write methods. From resume until pause, the
 * fragment shows the host activity's share and add header buttons and attaches its own handlers to
 * them.
 */
package com.bellara.xstitchplus.fragments.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.ShopingAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragShopping extends Fragment implements View.OnClickListener {
    private MainActivity mMainActivity;
    /**
     * Holds the rows shown in the list. shareAction reads the adapter's items, and updateListView
     * replaces them after each query.
     */
    private ShopingAdapter mShopingAdapter;
    private ListView listView;
    /**
     * Set in onCreateView from the Parse current user. When it is null, no query runs and addItem
     * saves nothing.
     */
    private ParseUser mUser;
    private ProgressBar pbar;

    public static FragShopping newInstance(String param1, String param2) {
        FragShopping fragment = new FragShopping();
        fragment.setArguments(new Bundle());
        return fragment;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        //LEFT BUTTON
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);

        //RIGHT BUTTON - VISIBLE
        mMainActivity.mShareButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);

        //HEADING TEXT
        mMainActivity.mHeadingText.setText(R.string.shopping_list);

        //RIGHT  BUTTON -SET LISTENER
        mMainActivity.mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAction();
            }
        });

        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItem();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the header buttons when the fragment pauses. Their listeners are left set.
        mMainActivity.mShareButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.frag_shopping, container, false);

        //PROGRESS BAR
        pbar = v.findViewById(R.id.pbar);

        //LIST VIEW
        listView = v.findViewById(R.id.listView1);
        listView.setTag("list");
        // The adapter starts empty. Its tap callback opens the edit dialog for the tapped item.
        mShopingAdapter = new ShopingAdapter(new ArrayList<ParseObject>(),mMainActivity, new ShopingAdapter.onClick() {
            @Override
            public void onItemClick(ParseObject object) {
                changeSelectedItem(object);
            }

        });
        listView.setAdapter(mShopingAdapter);

        //GET DATA
        mUser = ParseUser.getCurrentUser();
        // Without a signed-in user, the list stays empty and the progress bar is never shown.
        if (mUser != null) {
            getData();
        }



        return v;
    }

    //GET DATA
    private void getData(){
        ParseQuery query = ParseQuery.getQuery("shopping_list");
        query.whereEqualTo("owner", mUser);
        query.orderByAscending("name");
        // NETWORK_ELSE_CACHE tries the server first and falls back to cached results if the
        // network request fails, so the last loaded list can still appear offline.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        pbar.setVisibility(View.VISIBLE);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    updateListView(list);
                } else {
                    System.out.print("Error getting shopping items: " + e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
                // The progress bar is hidden on both success and error. On error, the current list
                // is left unchanged and the error is shown.
                pbar.setVisibility(View.GONE);
            }
        });
    } //getData END

    //UPDATE LIST VIEW
    private void updateListView(List<ParseObject> list) {
        mShopingAdapter.updateNewList(list);
        mShopingAdapter.notifyDataSetChanged();
    }//updateListView END

    //*****************CHANGE SELECTED ITEM
    private void changeSelectedItem(final ParseObject object){

        String label;
        // An item with no active field counts as active. Items created by addItem never set it, so
        // they offer Strikethrough first.
        if (object.get("active") == null || object.getBoolean("active")) {
            label = "Strikethrough";
        } else {
            label = "Unstrikethrough";
        }

        // The dialog is not cancelable, so it closes only through one of its four text buttons,
        // and each of them dismisses it.
        final AlertDialog alertDialog = new AlertDialog.Builder(mMainActivity).create();
        alertDialog.setTitle("Edit Item");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Shopping list item:");

        LayoutInflater factory = LayoutInflater.from(mMainActivity);
        View view = factory.inflate(R.layout.alert_shopping, null);

        final EditText userInput = view.findViewById(R.id.editText1);
        TextView strike = view.findViewById(R.id.textView1);
        TextView save = view.findViewById(R.id.textView2);
        TextView delete = view.findViewById(R.id.textView3);
        TextView cancel = view.findViewById(R.id.textView4);

        userInput.setText(object.getString("name"));
        strike.setText(label);

        strike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strikeShoppingItem(object);
                alertDialog.dismiss();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name is not saved. The dialog still closes and the item keeps its old
                // name.
                if (!userInput.getText().toString().isEmpty()) {
                    updateShoppingItem(object, userInput.getText().toString());
                }
                alertDialog.dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteShoppingItem(object);
                alertDialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view);
        alertDialog.show();
    }//changeSelectedItem END

    private void shareAction(){

        StringBuffer shareText = new StringBuffer("");
        int counter = 1;
        // Items come in adapter order, which follows the name-sorted query. The counter numbers
        // every item, done or not. With Aida active and Floss struck, the text is 1. Aida and then
        // 2. Floss (Done), each ending in a newline.
        for(final ParseObject object : mShopingAdapter.items){
            if(object.get("active") == null || object.getBoolean("active")) {
                shareText.append(counter+". "+object.getString("name") + "\n");
            }
            else
                shareText.append(counter+". "+object.getString("name") +" (Done)" +"\n");
            counter = counter + 1;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "X-Stitch Shopping List");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
        // The chooser lets the user pick any app that accepts plain text with a subject.
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }



    //*****************ADD ITEM
    private void addItem(){

        final EditText etItemName = new EditText(mMainActivity);
        final AlertDialog alertDialog = new AlertDialog.Builder(mMainActivity).create();
        alertDialog.setTitle("New Item");
        alertDialog.setCancelable(false);
        // Adds 50 pixels of spacing to the left and right of the input field.
        alertDialog.setView(etItemName, 50, 0, 50, 0);
        alertDialog.setMessage("Shopping list item name:");

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Save",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With an empty name or no signed-in user, the tap only closes the dialog,
                        // which the positive button does on its own.
                        if (!etItemName.getText().toString().isEmpty() && mUser != null) {
                            pbar.setVisibility(View.VISIBLE);
                            // The active field is left unset, which the other methods read as
                            // active.
                            ParseObject parseObject = ParseObject.create("shopping_list");
                            parseObject.put("name", etItemName.getText().toString());
                            parseObject.put("owner", mUser);
                            parseObject.saveInBackground(new SaveCallback() {
                                public void done(ParseException e) {
                                    // The bar is hidden before getData, which shows it again for
                                    // the reload.
                                    pbar.setVisibility(View.GONE);
                                    if (e == null) {
                                        getData();
                                    } else {
                                        System.out.print("Error saving new shopping item: " + e.getLocalizedMessage());
                                        mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                                    }
                                }
                            });
                        }
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    private void strikeShoppingItem(final ParseObject object){
        pbar.setVisibility(View.VISIBLE);
        // Flips the flag and treats a missing value as true, so the first toggle marks an item
        // done by setting it to false.
        if (object.get("active") == null || object.getBoolean("active")) {
            object.put("active", false);
        } else {
            object.put("active", true);
        }
        // On success the list is queried again, so the row and the dialog label reflect the new
        // state.
        object.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                pbar.setVisibility(View.GONE);
                if (e == null) {
                    getData();
                } else {
                    System.out.print("Error updating shopping item:  " + e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
            }
        });
    }

    //*****************UPDATE SHOPPING ITEM
    private void updateShoppingItem(ParseObject object, String itemName){
        pbar.setVisibility(View.VISIBLE);
        // Uses the same save-then-reload pattern as strikeShoppingItem, with only the name
        // changed.
        object.put("name", itemName);
        object.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                pbar.setVisibility(View.GONE);
                if (e == null) {
                    getData();
                } else {
                    System.out.print("Error saving shopping item:: " + e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
            }
        });
    }

    //*****************DELETE SHOPPING Item
    private void deleteShoppingItem(ParseObject object){
        pbar.setVisibility(View.VISIBLE);
        // The row disappears only when getData reloads after a successful delete. On error, the
        // list is left as it was.
        object.deleteInBackground(new DeleteCallback() {
            public void done(ParseException e) {
                pbar.setVisibility(View.GONE);
                if (e == null) {
                    getData();
                } else {
                    System.out.print("Error deleting shopping list item:: " + e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
            }
        });
    }

    public void onClick(View v) {

    }



}
