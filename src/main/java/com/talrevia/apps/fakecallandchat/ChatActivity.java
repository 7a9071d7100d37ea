/*
 * Shows the main list of chat contacts and groups kept in the database through DatabaseHelper's
 * DAOs, and lets the user open, add, edit and delete them through chains of AlertDialogs. onCreate
 * picks the theme and layout from the saved "w_version" preference, wires the list and action bar
 * handlers, registers a refresh broadcast receiver and binds the Play Store billing service.
 * onResume rebuilds the rows through initializeList, which uses addContactToList and
 * addGroupToList to summarize each conversation's latest shown message, and may load an
 * interstitial ad. Pictures go through Crop: the dialog inflated last owns addContactIV,
 * onActivityResult fills contactImageUri, and that dialog's OK handler reads it and then clears
 * it.
 */
package com.talrevia.apps.fakecallandchat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.talrevia.apps.fakecallandchat.adapters.ContactListAdapter;
import com.talrevia.apps.fakecallandchat.adapters.ContactListMinAdapter;
import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;
import com.talrevia.apps.fakecallandchat.dto.ContactRowData;
import com.talrevia.apps.fakecallandchat.entities.Contact;
import com.talrevia.apps.fakecallandchat.entities.ContactGroup;
import com.talrevia.apps.fakecallandchat.entities.Conversation;
import com.talrevia.apps.fakecallandchat.entities.Group;
import com.talrevia.apps.fakecallandchat.entities.Message;
import com.talrevia.apps.fakecallandchat.util.ImageUtils;
import com.talrevia.apps.fakecallandchat.util.NetUtil;
import com.soundcloud.android.crop.Crop;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    public static final String TAG = ChatActivity.class.getSimpleName();

    public static final int PIC_MAX_SIZE = 1024;
    private static final int RQ_IMAGE_PICKER_SELECT = 348;
    private static final int RQ_IMAGE_CROPPER_SELECT = 313;

    /**
     * Created lazily by getDbHelper; every DAO access in this class goes through that method
     * rather than reading this field directly, so nothing here needs to open the helper ahead of
     * time.
     */
    private DatabaseHelper _dbHelper = null;
    private Uri contactImageUri = null;

    /**
     * The conversation list. initializeList gives it a new adapter on each resume and on each
     * refresh broadcast received while the activity is visible.
     */
    private ListView lv = null;
    /**
     * Image view of whichever add or edit dialog was inflated most recently. handleCrop draws the
     * cropped picture into it, so a crop result always appears in the last opened dialog, whatever
     * started the pick.
     */
    private ImageView addContactIV = null;
    /**
     * Rows behind clAdapter. initializeList clears and refills it; the delete, add-contact and
     * add-group handlers change it in place and then call notifyDataSetChanged on the adapter.
     */
    private List<ContactRowData> contacts = new ArrayList<ContactRowData>();
    private TextView noContactsTV = null;
    private ContactListAdapter clAdapter = null;
    private SharedPreferences settings = null;
    /**
     * Binder to the billing service. It is null until mServiceConn connects and again after a
     * disconnect, and is handed as is to the NetUtil billing tasks.
     */
    private IInAppBillingService mService = null;
    /**
     * Banner of the contact or group dialog inflated last; each dialog replaces this reference
     * with its own AdView.
     */
    private AdView bAd = null;
    private InterstitialAd iAd = null;
    /**
     * Seeded in onCreate. It picks a contact's random color and makes the coin flip that decides
     * whether the first resume loads an interstitial.
     */
    private Random rand = null;
    /**
     * Counts onResume calls that reach the ad check while enableAds is true. Short-circuit
     * evaluation means it is not advanced while enableAds is false.
     */
    private int execs = 0;
    /**
     * Gate for interstitial loading. It is cleared when a load starts and set again 30 seconds
     * after a resume by the task that onResume posts.
     */
    private boolean enableAds = true;
    private Handler mHandler = null;
    private BroadcastReceiver receiver = null;
    private String versionNumber = "nan";
    /**
     * True between onResume and onPause; the refresh receiver rebuilds the list only while it is
     * true.
     */
    private boolean activityVisible = false;

    /**
     * Selected look, read from the "w_version" preference in onCreate. 2 selects the newer theme
     * and layouts and hides two of the read-status icons; any other value selects the older
     * layout.
     */
    private int wVersion = 2;

    /**
     * Built in onResume, which runs before any user action can open a dialog, and shared by the
     * interstitial and by each dialog's banner.
     */
    private AdRequest adRequest = null;

    /**
     * Receives the billing service bound at the end of onCreate. onDestroy unbinds only when
     * mService is set, that is, while the connection is up.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // As soon as the binder is available, a NetUtil task is started to consume pending
            // purchases through it.
            NetUtil.ConsumePendingAsyncTask consumePending = new NetUtil.ConsumePendingAsyncTask(ChatActivity.this, mService);
            consumePending.execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeding from the clock gives a different color and coin-flip sequence each time the
        // activity is created.
        rand = new Random(System.currentTimeMillis());

        // The version name keys the once-per-version bonus further down. If the package cannot be
        // found, versionNumber stays "nan" and that key is used instead.
        PackageManager m = getPackageManager();
        try {
            PackageInfo p = m.getPackageInfo(getPackageName(), 0);
            versionNumber = p.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(this.getClass().getSimpleName(), "App version not found.");
        }

        // All preferences in this class live in this one private file, opened through the
        // application context.
        settings = getApplicationContext().getSharedPreferences("com.talrevia.apps.chatsim", Context.MODE_PRIVATE);
        // A missing "w_version" value defaults to 2, the newer look.
        wVersion = settings.getInt("w_version", 2);

        // Theme and layout depend on the selected look
        if (wVersion == 2) {
            // setTheme has to run before setContentView so the views inflated from the layout take
            // the theme's attributes.
            setTheme(R.style.AppTheme2);
            setContentView(R.layout.activity_main2);
            if(getSupportActionBar() != null){
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
            // The custom action bar view holds the compose, menu and logo views that later code
            // finds through getCustomView. Zeroing the toolbar's content insets lets that view
            // span the whole bar.
            View mCustomView = getLayoutInflater().inflate(R.layout.main_action_bar, null);
            getSupportActionBar().setCustomView(mCustomView);
            Toolbar parent = (Toolbar) mCustomView.getParent();
            parent.setContentInsetsAbsolute(0,0);
            setTitle(getString(R.string.conversations2));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Lollipop specific call here...
                Window window = this.getWindow();
                // setStatusBarColor only takes effect when the window draws system bar backgrounds
                // and the translucent status flag is off, which is why both flag calls come first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(this.getResources().getColor(R.color.newwhatsapp));
            }
        } else {
            // The older look sets no theme here, so the activity keeps the theme it started with,
            // and it shows the home icon in the action bar.
            setContentView(R.layout.activity_main);
            setTitle(getString(R.string.conversations));
            if (getSupportActionBar() != null){
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            View mCustomView = getLayoutInflater().inflate(R.layout.main_action_bar_old, null);
            getSupportActionBar().setCustomView(mCustomView);
            Toolbar parent = (Toolbar) mCustomView.getParent();
            parent.setContentInsetsAbsolute(0,0);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
        }

        noContactsTV = (TextView) findViewById(R.id.activity_main_no_contacts_found);

        lv = (ListView) findViewById(R.id.list);
        // Opens the pressed row's conversation in MessageActivity and creates the conversation on
        // first use. A row without a conversation id gets a new Conversation linked to its contact
        // or group, stored, and then linked back from that owner.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                ContactRowData row = (ContactRowData) adapter.getItemAtPosition(position);
                long contactOrGroupId = row.getContactOrGroupId();
                boolean isGroup = row.isGroup();
                Long conversationId = row.getConversationId();
                Conversation conv = null;
                // A null id means the owner had no conversation when the row was built by
                // addContactToList or addGroupToList.
                if (conversationId == null) {
                    Log.i(TAG, "Row has no conversation");
                    conv = new Conversation();

                    if (!isGroup) {
                        Contact c;
                        try {
                            // If this lookup throws, the conversation is still created, just
                            // without an owner attached.
                            c = getDbHelper().getContactDao().queryForId(contactOrGroupId);
                            conv.setContact(c);
                        } catch (SQLException e) {
                            Log.e(TAG, "Cannot fetch contact with ID=" + contactOrGroupId);
                        }
                    } else {
                        Group g;
                        try {
                            g = getDbHelper().getGroupDao().queryForId(contactOrGroupId);
                            conv.setGroup(g);
                        } catch (SQLException e) {
                            Log.e(TAG, "Cannot fetch group with ID=" + contactOrGroupId);
                        }
                    }

                    // A failed insert leaves nothing to open, so the handler returns without
                    // starting MessageActivity.
                    try {
                        getDbHelper().getConversationDao().create(conv);
                    } catch (SQLException e) {
                        Log.e(TAG, "Could not create conversation");
                        return;
                    }

                    // update owner so it knows its conversation
                    if (!isGroup) {
                        // Both sides of the link are stored: the conversation was saved with its
                        // owner, and the owner is fetched again, pointed at the conversation and
                        // updated. A failure here only logs, and the conversation still opens.
                        Contact c;
                        try {
                            c = getDbHelper().getContactDao().queryForId(contactOrGroupId);
                            c.setConversation(conv);
                            getDbHelper().getContactDao().update(c);
                        } catch (SQLException e) {
                            Log.e(TAG, "Cannot update contact with ID=" + contactOrGroupId);
                        }
                    } else {
                        Group g;
                        try {
                            g = getDbHelper().getGroupDao().queryForId(contactOrGroupId);
                            g.setConversation(conv);
                            getDbHelper().getGroupDao().update(g);
                        } catch (SQLException e) {
                            Log.e(TAG, "Cannot update group with ID=" + contactOrGroupId);
                        }
                    }

                    // Caching the new id on the row makes the next click take the lookup branch
                    // instead of creating a second conversation; the row is replaced anyway when
                    // initializeList next runs.
                    row.setConversationId(conv.getId());
                } else {
                    try {
                        // If the query throws, conv stays null and MessageActivity is started with
                        // -1 as the conversation id.
                        conv = getDbHelper().getConversationDao().queryForId(conversationId);
                        Log.i(TAG, "Row has conversation ID=" + conv.getId());
                    } catch (SQLException e) {
                        Log.e(TAG, "Cannot fetch conversation with ID=" + conversationId);
                    }
                }

                Intent conversationIntent = new Intent(ChatActivity.this, MessageActivity.class);
                conversationIntent.putExtra("com.talrevia.apps.chatsim.conversationId", (conv != null)?conv.getId():-1);
                startActivity(conversationIntent);
            }
        });

        // Offers Cancel, Delete and Edit for the pressed row. Returning true consumes the long
        // press, so no item click follows it.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                Log.d(TAG, "Objects in list: " + adapter.getCount());
                final ContactRowData row = (ContactRowData) adapter.getItemAtPosition(position);
                // Use the Builder class for convenient dialog construction
                final long contactOrGroupId = row.getContactOrGroupId();
                final boolean isGroup = row.isGroup();
                final AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this).create();
                // On API 10 and lower the dialog's background is forced to the inverted style;
                // every dialog in this class repeats this check.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    dialog.setInverseBackgroundForced(true);
                }
                dialog.setTitle(getResources().getString(R.string.contact_options));
                if (isGroup) {
                    dialog.setMessage(getResources().getString(R.string.group_edit) + " '" + row.getContactName() + "'");
                } else {
                    dialog.setMessage(getResources().getString(R.string.contact_edit) + " '" + row.getContactName() + "'");
                }
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Deletes the contact or group record by id, drops the row from contacts and shows
                // or hides the empty label based on what is left. On an SQL error the row stays in
                // the list and only a log line is written.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (isGroup) {
                                getDbHelper().getGroupDao().deleteById(contactOrGroupId);
                            } else {
                                getDbHelper().getContactDao().deleteById(contactOrGroupId);
                            }
                            // The row came from the adapter built over this list, so removing it
                            // here removes the displayed row.
                            contacts.remove(row);
                            clAdapter.notifyDataSetChanged();
                            if (contacts.size() == 0) {
                                noContactsTV.setVisibility(View.VISIBLE);
                            } else {
                                noContactsTV.setVisibility(View.GONE);
                            }
                            return;
                        } catch (SQLException e) {
                            Log.e(TAG, "Could not delete contact or group with ID=" + contactOrGroupId + ", reason: " + e.getMessage());
                        }
                    }
                });
                // Edit reuses the add-contact layout. Contacts show the phone field and save from
                // this one dialog; groups hide it and continue to a participant picker.
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.edit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Edit ContactRowData
                        if (!isGroup) {
                            View v = getLayoutInflater().inflate(R.layout.contact_add_dialog, null);

                            // Each dialog loads its own banner with the adRequest built in
                            // onResume.
                            bAd = (AdView) v.findViewById(R.id.addcontact_adview);
                            bAd.loadAd(adRequest);

                            final Button launchPicChooser = (Button) v.findViewById(R.id.contact_add_pic_btn);
                            final EditText nameET = (EditText) v.findViewById(R.id.contact_add_name_et);
                            final EditText phoneET = (EditText) v.findViewById(R.id.contact_add_phone_et);
                            phoneET.setVisibility(View.VISIBLE);
                            // Pointing addContactIV at this dialog's image view makes a later crop
                            // result appear here.
                            addContactIV = (ImageView) v.findViewById(R.id.contact_add_pic_iv);
                            launchPicChooser.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Starts the image picker. Its result arrives in
                                    // onActivityResult as Crop.REQUEST_PICK and then passes
                                    // through beginCrop and handleCrop.
                                    Crop.pickImage(ChatActivity.this);
                                }
                            });
                            // Fetch existing contact data
                            try {
                                // Fills in the stored name, phone and picture. A missing contact
                                // leaves the fields empty, and a picture that fails to load only
                                // logs and leaves the image view as it was.
                                Contact contact = getDbHelper().getContactDao().queryForId(contactOrGroupId);
                                if (contact != null) {
                                    nameET.setText(contact.getName());
                                    phoneET.setText(contact.getPhone());
                                    // Show contact image
                                    if (contact.getPicUri() != null) {
                                        Bitmap b = ImageUtils.getBitmapAndResize(ChatActivity.this, Uri.parse(contact.getPicUri()), true);
                                        if (b != null) {
                                            addContactIV.setImageBitmap(b);
                                            addContactIV.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            } catch (SQLException e) {
                                Log.e(TAG, "Could not fetch contact with ID: " + contactOrGroupId);
                            } catch (IOException e) {
                                Log.e(TAG, "Could not load contact pic for contact ID: " + contactOrGroupId);
                            }

                            // The same layout, button set and title serve both adding and editing
                            // a contact.
                            final AlertDialog editDialog = new AlertDialog.Builder(ChatActivity.this).create();
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                editDialog.setInverseBackgroundForced(true);
                            }
                            editDialog.setView(v);
                            editDialog.setTitle(getResources().getString(R.string.contact_add));
                            editDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { /* Handled later. Done so we don't auto-dismiss the dialog */ }
                            });
                            editDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { contactImageUri = null; dialog.dismiss(); }
                            });
                            editDialog.setIcon(android.R.drawable.ic_input_add);
                            editDialog.show();
                            // getButton returns the button only once the dialog is shown, so this
                            // listener is attached after show(). Replacing the button's own click
                            // listener keeps the dialog open until the explicit dismiss below, so
                            // a validation error leaves it on screen.
                            editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String name = nameET.getText().toString();
                                    String phone = phoneET.getText().toString();
                                    String picUriStr = null;
                                    if (contactImageUri != null) {
                                        picUriStr = "file://" + contactImageUri.getPath();
                                    }
                                    // An empty name or phone marks and focuses the field and
                                    // returns with the dialog still open. Only an exactly empty
                                    // string is rejected, so a value of spaces passes.
                                    if (name.equals("")) {
                                        nameET.requestFocus();
                                        nameET.setError(getString(R.string.error_required));
                                        return;
                                    }
                                    if (phone.equals("")) {
                                        phoneET.requestFocus();
                                        phoneET.setError(getString(R.string.error_required));
                                        return;
                                    }
                                    // Update the contact
                                    Contact nContact;
                                    // The contact is fetched again for the update. If that throws,
                                    // nContact falls back to a new Contact, which createOrUpdate
                                    // below then stores.
                                    try {
                                        nContact = getDbHelper().getContactDao().queryForId(contactOrGroupId);
                                    } catch (SQLException e) {
                                        Log.e(TAG, "Could not fetch contact for update with ID: " + contactOrGroupId);
                                        nContact = new Contact();
                                    }
                                    nContact.setName(name);
                                    nContact.setPhone(phone);
                                    // Every edit gives the contact a new random color. nextInt(10)
                                    // yields 0 through 9, one case for each listed color; for
                                    // example 3 picks pocho.
                                    switch (rand.nextInt(10)) {
                                        case 0:
                                            nContact.setColor(getResources().getColor(R.color.olive));
                                            break;
                                        case 1:
                                            nContact.setColor(getResources().getColor(R.color.verdino));
                                            break;
                                        case 2:
                                            nContact.setColor(getResources().getColor(R.color.verdano));
                                            break;
                                        case 3:
                                            nContact.setColor(getResources().getColor(R.color.pocho));
                                            break;
                                        case 4:
                                            nContact.setColor(getResources().getColor(R.color.cacapocha));
                                            break;
                                        case 5:
                                            nContact.setColor(getResources().getColor(R.color.azulete));
                                            break;
                                        case 6:
                                            nContact.setColor(getResources().getColor(R.color.rosadete));
                                            break;
                                        case 7:
                                            nContact.setColor(getResources().getColor(R.color.narunjo));
                                            break;
                                        case 8:
                                            nContact.setColor(getResources().getColor(R.color.moradete));
                                            break;
                                        case 9:
                                            nContact.setColor(getResources().getColor(R.color.afucsiado));
                                            break;
                                        default:
                                            nContact.setColor(getResources().getColor(R.color.olive));
                                            break;
                                    }
                                    // The stored picture changes only when a new crop was made in
                                    // this dialog; otherwise the contact keeps its existing
                                    // picUri.
                                    if (picUriStr != null) {
                                        nContact.setPicUri(picUriStr);
                                    }
                                    try {
                                        getDbHelper().getContactDao().createOrUpdate(nContact);
                                    } catch (SQLException e) {
                                        Log.e(TAG, "Cannot update contact: " + e.getMessage());
                                    }
                                    // Clearing contactImageUri keeps this picture out of the next
                                    // dialog.
                                    contactImageUri = null;
                                    editDialog.dismiss();
                                    // recreate rebuilds the activity so the list shows the edited
                                    // contact. Before Honeycomb, where recreate does not exist,
                                    // the activity finishes instead.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        recreate();
                                    } else {
                                        finish();
                                    }
                                }
                            });
                        } else {
                            // Group edit takes two steps: this dialog takes the name and picture,
                            // and its OK opens a picker over all stored contacts to choose the
                            // members.
                            final LayoutInflater inflater = getLayoutInflater();
                            View v = inflater.inflate(R.layout.contact_add_dialog, null);

                            bAd = (AdView) v.findViewById(R.id.addcontact_adview);
                            bAd.loadAd(adRequest);

                            final Button launchPicChooser = (Button) v.findViewById(R.id.contact_add_pic_btn);
                            final EditText nameET = (EditText) v.findViewById(R.id.contact_add_name_et);
                            final EditText phoneET = (EditText) v.findViewById(R.id.contact_add_phone_et);
                            phoneET.setVisibility(View.GONE);
                            // As with contacts, a crop made from this dialog is drawn into its
                            // image view.
                            addContactIV = (ImageView) v.findViewById(R.id.contact_add_pic_iv);
                            // Fetch existing group data
                            try {
                                // Fills in the stored group name and picture; a missing group
                                // leaves the name empty.
                                Group group = getDbHelper().getGroupDao().queryForId(contactOrGroupId);
                                if (group != null) {
                                    nameET.setText(group.getName());
                                    // Show group image
                                    if (group.getPicUri() != null) {
                                        Bitmap b = ImageUtils.getBitmapAndResize(ChatActivity.this, Uri.parse(group.getPicUri()), true);
                                        if (b != null) {
                                            addContactIV.setImageBitmap(b);
                                            addContactIV.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            } catch (SQLException e) {
                                Log.e(TAG, "Could not fetch contact with ID: " + contactOrGroupId);
                            } catch (IOException e) {
                                Log.e(TAG, "Could not load contact pic for contact ID: " + contactOrGroupId);
                            }
                            launchPicChooser.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Crop.pickImage(ChatActivity.this);
                                }
                            });
                            final AlertDialog editDialog = new AlertDialog.Builder(ChatActivity.this).create();
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                editDialog.setInverseBackgroundForced(true);
                            }
                            editDialog.setView(v);
                            editDialog.setTitle(getResources().getString(R.string.action_add_group));
                            editDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { /* Handled later. Done so we don't auto-dismiss the dialog */ }
                            });
                            editDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { contactImageUri = null; dialog.dismiss(); }
                            });
                            editDialog.setIcon(android.R.drawable.ic_input_add);
                            editDialog.show();
                            editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String name = nameET.getText().toString();
                                    String picUriStr = null;
                                    if (contactImageUri != null) {
                                        picUriStr = "file://" + contactImageUri.getPath();
                                    }
                                    if (name.equals("")) {
                                        nameET.requestFocus();
                                        nameET.setError(getString(R.string.error_required));
                                        return;
                                    }
                                    // The name dialog closes before the picker opens. picUriStr is
                                    // passed on as groupPicUri because contactImageUri is only
                                    // cleared once the picker is confirmed or cancelled.
                                    editDialog.dismiss();
                                    // Contacts are now edited for the group, choose participants
                                    View v = inflater.inflate(R.layout.group_contacts_add_dialog, null);
                                    final ListView addContactList = (ListView) v.findViewById(R.id.group_contact_add_list);
                                    try {
                                        // Each stored contact becomes a row with isGroup false and
                                        // its own picture, or the default picture when it has
                                        // none, when loading fails or when memory runs out.
                                        List<Contact> dbContacts = getDbHelper().getContactDao().queryForAll();
                                        List<ContactRowData> crdList = new ArrayList<ContactRowData>();
                                        for (int i = 0; i < dbContacts.size(); i++) {
                                            ContactRowData r = new ContactRowData();
                                            r.setContactName(dbContacts.get(i).getName());
                                            r.setContactOrGroupId(dbContacts.get(i).getId());
                                            r.setGroup(false);
                                            if (dbContacts.get(i).getPicUri() != null && !dbContacts.get(i).getPicUri().equals("")) {
                                                try {
                                                    Bitmap picBM = ImageUtils.getBitmapAndResize(ChatActivity.this, Uri.parse(dbContacts.get(i).getPicUri()), true);
                                                    if (picBM == null) {
                                                        // A null bitmap is turned into an IOException so the
                                                        // same catch branch substitutes the default picture.
                                                        throw new IOException("Could not build Bitmap image");
                                                    }
                                                    r.setContactPic(picBM);
                                                } catch (IOException e) {
                                                    Log.e(TAG, "Couldn't load image from Uri: " + dbContacts.get(i).getPicUri() + "; Reason: " + e.getMessage());
                                                    r.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
                                                } catch (OutOfMemoryError ome) {
                                                    Log.e(TAG, "Out of memory reloading list");
                                                    r.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
                                                }
                                            } else {
                                                r.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
                                            }
                                            crdList.add(r);
                                        }
                                        // If the contact query throws, the picker gets no adapter,
                                        // its list is empty, and OK saves the group with no
                                        // members.
                                        addContactList.setAdapter(new ContactListMinAdapter(ChatActivity.this, crdList));
                                    } catch (SQLException e) {
                                        Log.e(TAG, "Could not fetch the contact list");
                                    }
                                    final AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this).create();
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                        dialog.setInverseBackgroundForced(true);
                                    }
                                    dialog.setView(v);
                                    dialog.setTitle(getResources().getString(R.string.action_add_group_participants));
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) { }
                                    });
                                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) { contactImageUri = null; dialog.dismiss(); }
                                    });
                                    dialog.setIcon(android.R.drawable.ic_input_add);
                                    dialog.show();
                                    final String groupPicUri = picUriStr;
                                    // Builds a ContactGroup join for each row whose isChecked is
                                    // true, then saves the group and replaces its membership with
                                    // those joins.
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            List<ContactGroup> contactGroupJoin = new ArrayList<ContactGroup>();
                                            for (int k = 0; k < addContactList.getCount(); k++) {
                                                ContactRowData row = (ContactRowData) addContactList.getItemAtPosition(k);
                                                if (row.isChecked()) {
                                                    ContactGroup cg = new ContactGroup();
                                                    cg.setContactId(row.getContactOrGroupId());
                                                    contactGroupJoin.add(cg);
                                                    Log.d(TAG, "Contact checked: " + row.getContactName());
                                                }
                                            }
                                            Group nGroup;
                                            try {
                                                // A failed lookup falls back to a new Group, which
                                                // createOrUpdate then stores.
                                                nGroup = getDbHelper().getGroupDao().queryForId(contactOrGroupId);
                                            } catch (SQLException e) {
                                                nGroup = new Group();
                                            }
                                            nGroup.setName(name);
                                            // As with contacts, the group picture changes only
                                            // when a new crop was made.
                                            if(groupPicUri != null) {
                                                nGroup.setPicUri(groupPicUri);
                                            }
                                            try {
                                                getDbHelper().getGroupDao().createOrUpdate(nGroup);
                                                // A row is added here, but the recreate below
                                                // rebuilds the whole list anyway.
                                                addGroupToList(nGroup);
                                                Log.d(TAG, "Created group with ID=" + nGroup.getId());
                                                // clearGroupMembers runs before the new joins are
                                                // inserted, so the checked rows make up the group's
                                                // whole membership; for example, checking two of
                                                // five contacts leaves exactly those two joins.
                                                getDbHelper().clearGroupMembers(nGroup);
                                                for (int k = 0; k < contactGroupJoin.size(); k++) {
                                                    // Each join is given the stored group's id just
                                                    // before it is inserted.
                                                    contactGroupJoin.get(k).setGroupId(nGroup.getId());
                                                    getDbHelper().getContactGroupDao().create(contactGroupJoin.get(k));
                                                }
                                                clAdapter.notifyDataSetChanged();
                                            } catch (SQLException e) {
                                                Log.e(TAG, "Cannot create group: " + e.getMessage());
                                            }
                                            contactImageUri = null;
                                            dialog.dismiss();
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                // As with contact edit, the activity is recreated,
                                                // or finished before Honeycomb, so the list shows
                                                // the change.
                                                recreate();
                                            } else {
                                                finish();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
                dialog.show();
                return true;
            }
        });

        // On the first start, shows the disclaimer. Its OK clears first_run before offering the
        // look chooser, so the disclaimer appears only once even if the chooser is cancelled.
        if (settings.getBoolean("first_run", true)) {
            LayoutInflater inflater = LayoutInflater.from(this);

            View frView = inflater.inflate(R.layout.first_run, null);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                dialog.setInverseBackgroundForced(true);
            }
            dialog.setView(frView);
            dialog.setTitle(getResources().getString(R.string.disclaimer));
            dialog.setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor ed = settings.edit();
                    ed.putBoolean("first_run", false);
                    ed.apply();
                    dialog.dismiss();
                    // First time only choose version
                    final AlertDialog vdialog = new AlertDialog.Builder(ChatActivity.this).create();
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        vdialog.setInverseBackgroundForced(true);
                    }
                    vdialog.setTitle(getResources().getString(R.string.action_change_version));
                    final View versionView = getLayoutInflater().inflate(R.layout.settings_version_dialog, null);
                    vdialog.setView(versionView);
                    vdialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The four choices set w_version and round_version: setting_v_rm gives
                            // 2 and true, setting_v_ro 1 and true, setting_v_sm 2 and false, and
                            // any other checked button 1 and false.
                            RadioGroup rg = (RadioGroup) versionView.findViewById(R.id.setting_rg);
                            // With no button checked nothing is saved, but the activity is still
                            // recreated below.
                            if (rg.getCheckedRadioButtonId() != View.NO_ID) {
                                SharedPreferences.Editor ed = settings.edit();
                                int id = rg.getCheckedRadioButtonId();
                                if (id == R.id.setting_v_rm) {
                                    ed.putInt("w_version", 2);
                                    ed.putBoolean("round_version", true);
                                } else if (id == R.id.setting_v_ro) {
                                    ed.putInt("w_version", 1);
                                    ed.putBoolean("round_version", true);
                                } else if (id == R.id.setting_v_sm) {
                                    ed.putInt("w_version", 2);
                                    ed.putBoolean("round_version", false);
                                } else {
                                    ed.putInt("w_version", 1);
                                    ed.putBoolean("round_version", false);
                                }
                                ed.apply();
                            }
                            dialog.dismiss();
                            // Recreating runs onCreate again, which reads the new w_version and
                            // applies the matching theme and layout.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                recreate();
                            } else {
                                finish();
                            }
                        }
                    });
                    // Cancel keeps the current look and does not recreate the activity.
                    vdialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    vdialog.setIcon(android.R.drawable.ic_dialog_alert);
                    vdialog.show();
                }
            });
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.create().show();
        }

        // Once per version name, adds 20 to rmg_msg and 5 to rmg_cnt; for example rmg_cnt 0
        // becomes 5 on the first start under a new version. rmg_cnt is what the compose button
        // checks before adding a contact.
        if (settings.getBoolean("first_v_" + versionNumber, true)) {
            SharedPreferences.Editor ed = settings.edit();
            int rmgMsg = settings.getInt("rmg_msg", 0);
            int rmgCnt = settings.getInt("rmg_cnt", 0);
            ed.putBoolean("first_v_" + versionNumber, false);
            ed.putInt("rmg_msg", rmgMsg + 20);
            ed.putInt("rmg_cnt", rmgCnt + 5);
            ed.apply();
        }

        // The compose button opens the add-contact dialog while rmg_cnt is above zero. At zero or
        // below it starts a billing request for the contact_pack_20 product and opens no dialog.
        ImageView menuAdd = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ab_compose_button);
        menuAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View clickedView) {
                // rmgCnt is read once per press and captured by the OK handler of the dialog
                // opened by that press.
                int rmgCnt = settings.getInt("rmg_cnt", 0);
                if (rmgCnt <= 0) {
                    NetUtil.BillingAsyncTask getSKUs = new NetUtil.BillingAsyncTask(ChatActivity.this, NetUtil.BillingAsyncTask.BillingMode.REQUEST, mService);
                    getSKUs.execute("contact_pack_20");
                    return;
                } else {
                    // Add new ContactRowData
                    View v = getLayoutInflater().inflate(R.layout.contact_add_dialog, null);

                    // As in the edit dialogs, this dialog loads its own banner and takes over
                    // addContactIV for crop results.
                    bAd = (AdView) v.findViewById(R.id.addcontact_adview);
                    bAd.loadAd(adRequest);

                    final Button launchPicChooser = (Button) v.findViewById(R.id.contact_add_pic_btn);
                    final EditText nameET = (EditText) v.findViewById(R.id.contact_add_name_et);
                    final EditText phoneET = (EditText) v.findViewById(R.id.contact_add_phone_et);
                    phoneET.setVisibility(View.VISIBLE);
                    addContactIV = (ImageView) v.findViewById(R.id.contact_add_pic_iv);
                    launchPicChooser.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Crop.pickImage(ChatActivity.this);
                        }
                    });

                    final AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this).create();
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        dialog.setInverseBackgroundForced(true);
                    }
                    dialog.setView(v);
                    dialog.setTitle(getResources().getString(R.string.contact_add));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { /* Handled later. Done so we don't auto-dismiss the dialog */ }
                    });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { contactImageUri = null; dialog.dismiss(); }
                    });
                    dialog.setIcon(android.R.drawable.ic_input_add);
                    dialog.show();
                    // Validates the fields, builds a new Contact, stores it and adds its row, and
                    // only then lowers rmg_cnt; a failed insert logs and leaves the counter
                    // unchanged.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String name = nameET.getText().toString();
                            String phone = phoneET.getText().toString();
                            String picUriStr = null;
                            if (contactImageUri != null) {
                                picUriStr = "file://" + contactImageUri.getPath();
                            }
                            if (name.equals("")) {
                                nameET.requestFocus();
                                nameET.setError(getString(R.string.error_required));
                                return;
                            }
                            if (phone.equals("")) {
                                phoneET.requestFocus();
                                phoneET.setError(getString(R.string.error_required));
                                return;
                            }
                            Contact nContact = new Contact();
                            nContact.setName(name);
                            nContact.setPhone(phone);
                            // Before Marshmallow the one-argument getColor is used; from M on the
                            // two-argument form is called with a null theme. Both branches choose
                            // from the same ten colors with nextInt(10).
                            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                switch (rand.nextInt(10)) {
                                    case 0:
                                        nContact.setColor(getResources().getColor(R.color.olive));
                                        break;
                                    case 1:
                                        nContact.setColor(getResources().getColor(R.color.verdino));
                                        break;
                                    case 2:
                                        nContact.setColor(getResources().getColor(R.color.verdano));
                                        break;
                                    case 3:
                                        nContact.setColor(getResources().getColor(R.color.pocho));
                                        break;
                                    case 4:
                                        nContact.setColor(getResources().getColor(R.color.cacapocha));
                                        break;
                                    case 5:
                                        nContact.setColor(getResources().getColor(R.color.azulete));
                                        break;
                                    case 6:
                                        nContact.setColor(getResources().getColor(R.color.rosadete));
                                        break;
                                    case 7:
                                        nContact.setColor(getResources().getColor(R.color.narunjo));
                                        break;
                                    case 8:
                                        nContact.setColor(getResources().getColor(R.color.moradete));
                                        break;
                                    case 9:
                                        nContact.setColor(getResources().getColor(R.color.afucsiado));
                                        break;
                                    default:
                                        nContact.setColor(getResources().getColor(R.color.olive));
                                        break;
                                }
                            } else {
                                switch (rand.nextInt(10)) {
                                    case 0:
                                        nContact.setColor(getResources().getColor(R.color.olive, null));
                                        break;
                                    case 1:
                                        nContact.setColor(getResources().getColor(R.color.verdino, null));
                                        break;
                                    case 2:
                                        nContact.setColor(getResources().getColor(R.color.verdano, null));
                                        break;
                                    case 3:
                                        nContact.setColor(getResources().getColor(R.color.pocho, null));
                                        break;
                                    case 4:
                                        nContact.setColor(getResources().getColor(R.color.cacapocha, null));
                                        break;
                                    case 5:
                                        nContact.setColor(getResources().getColor(R.color.azulete, null));
                                        break;
                                    case 6:
                                        nContact.setColor(getResources().getColor(R.color.rosadete, null));
                                        break;
                                    case 7:
                                        nContact.setColor(getResources().getColor(R.color.narunjo, null));
                                        break;
                                    case 8:
                                        nContact.setColor(getResources().getColor(R.color.moradete, null));
                                        break;
                                    case 9:
                                        nContact.setColor(getResources().getColor(R.color.afucsiado, null));
                                        break;
                                    default:
                                        nContact.setColor(getResources().getColor(R.color.olive, null));
                                        break;
                                }
                            }
                            // picUri is set even when it is null, so a contact created without a
                            // crop has no stored picture and its row shows the default picture.
                            nContact.setPicUri(picUriStr);
                            try {
                                getDbHelper().getContactDao().create(nContact);
                                addContactToList(nContact);
                                SharedPreferences.Editor ed = settings.edit();
                                // Writes the value read when the button was pressed, minus one;
                                // for example 5 becomes 4, and at 0 the next press goes to
                                // billing.
                                ed.putInt("rmg_cnt", rmgCnt - 1);
                                ed.apply();
                                // Unlike the edit paths, adding does not recreate the activity;
                                // the new row appears through notifyDataSetChanged.
                                clAdapter.notifyDataSetChanged();
                            } catch (SQLException e) {
                                Log.e(TAG, "Cannot create contact: " + e.getMessage());
                            }
                            contactImageUri = null;
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
        // The menu button opens a popup with add group, settings, about, change version and toggle
        // icon.
        ImageView menuButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ab_menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popup = new PopupMenu(ChatActivity.this, view);
                popup.getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Handle menu actions
                        int id = menuItem.getItemId();
                        // Same two-step flow as group edit, but it always creates a new Group, has
                        // no existing membership to clear, and adds its row without recreating the
                        // activity.
                        if (id == R.id.action_add_group) {
                            final LayoutInflater inflater = getLayoutInflater();
                            View v = inflater.inflate(R.layout.contact_add_dialog, null);

                            bAd = (AdView) v.findViewById(R.id.addcontact_adview);
                            bAd.loadAd(adRequest);

                            final Button launchPicChooser = (Button) v.findViewById(R.id.contact_add_pic_btn);
                            final EditText nameET = (EditText) v.findViewById(R.id.contact_add_name_et);
                            final EditText phoneET = (EditText) v.findViewById(R.id.contact_add_phone_et);
                            phoneET.setVisibility(View.GONE);
                            addContactIV = (ImageView) v.findViewById(R.id.contact_add_pic_iv);
                            launchPicChooser.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Crop.pickImage(ChatActivity.this);
                                }
                            });
                            final AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this).create();
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                dialog.setInverseBackgroundForced(true);
                            }
                            dialog.setView(v);
                            dialog.setTitle(getResources().getString(R.string.action_add_group));
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { /* Handled later. Done so we don't auto-dismiss the dialog */ }
                            });
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { contactImageUri = null; dialog.dismiss(); }
                            });
                            dialog.setIcon(android.R.drawable.ic_input_add);
                            dialog.show();
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String name = nameET.getText().toString();
                                    String picUriStr = null;
                                    if (contactImageUri != null) {
                                        picUriStr = "file://" + contactImageUri.getPath();
                                    }
                                    if (name.equals("")) {
                                        nameET.requestFocus();
                                        nameET.setError(getString(R.string.error_required));
                                        return;
                                    }
                                    dialog.dismiss();
                                    // Contact are now edited for the group, choose participants
                                    View v = inflater.inflate(R.layout.group_contacts_add_dialog, null);
                                    final ListView addContactList = (ListView) v.findViewById(R.id.group_contact_add_list);
                                    try {
                                        List<Contact> dbContacts = getDbHelper().getContactDao().queryForAll();
                                        List<ContactRowData> crdList = new ArrayList<ContactRowData>();
                                        for (int i = 0; i < dbContacts.size(); i++) {
                                            ContactRowData r = new ContactRowData();
                                            r.setContactName(dbContacts.get(i).getName());
                                            r.setContactOrGroupId(dbContacts.get(i).getId());
                                            r.setGroup(false);
                                            if (dbContacts.get(i).getPicUri() != null && !dbContacts.get(i).getPicUri().equals("")) {
                                                try {
                                                    Bitmap picBM = ImageUtils.getBitmapAndResize(ChatActivity.this, Uri.parse(dbContacts.get(i).getPicUri()), true);
                                                    if (picBM == null) {
                                                        throw new IOException("Could not build Bitmap image");
                                                    }
                                                    r.setContactPic(picBM);
                                                } catch (IOException e) {
                                                    Log.e(TAG, "Couldn't load image from Uri: " + dbContacts.get(i).getPicUri() + "; Reason: " + e.getMessage());
                                                    r.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
                                                } catch (OutOfMemoryError ome) {
                                                    Log.e(TAG, "Out of memory reloading list");
                                                    r.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
                                                }
                                            } else {
                                                r.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
                                            }
                                            crdList.add(r);
                                        }
                                        addContactList.setAdapter(new ContactListMinAdapter(ChatActivity.this, crdList));
                                    } catch (SQLException e) {
                                        Log.e(TAG, "Could not fetch the contact list");
                                    }
                                    final AlertDialog participantsDialog = new AlertDialog.Builder(ChatActivity.this).create();
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                        participantsDialog.setInverseBackgroundForced(true);
                                    }
                                    participantsDialog.setView(v);
                                    participantsDialog.setTitle(getResources().getString(R.string.action_add_group_participants));
                                    participantsDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) { }
                                    });
                                    participantsDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) { contactImageUri = null; dialog.dismiss(); }
                                    });
                                    participantsDialog.setIcon(android.R.drawable.ic_input_add);
                                    participantsDialog.show();
                                    final String groupPicUri = picUriStr;
                                    participantsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            List<ContactGroup> contactGroupJoin = new ArrayList<ContactGroup>();
                                            for (int k = 0; k < addContactList.getCount(); k++) {
                                                ContactRowData row = (ContactRowData) addContactList.getItemAtPosition(k);
                                                if (row.isChecked()) {
                                                    ContactGroup cg = new ContactGroup();
                                                    cg.setContactId(row.getContactOrGroupId());
                                                    contactGroupJoin.add(cg);
                                                    Log.d(TAG, "Contact checked: " + row.getContactName());
                                                }
                                            }
                                            Group nGroup = new Group();
                                            nGroup.setName(name);
                                            nGroup.setPicUri(groupPicUri);
                                            try {
                                                // The group is created before the joins so that each
                                                // join can be given its id; a failure logs and skips
                                                // the joins and the adapter refresh.
                                                getDbHelper().getGroupDao().create(nGroup);
                                                addGroupToList(nGroup);
                                                Log.d(TAG, "Created group with ID=" + nGroup.getId());
                                                for (int k = 0; k < contactGroupJoin.size(); k++) {
                                                    contactGroupJoin.get(k).setGroupId(nGroup.getId());
                                                    getDbHelper().getContactGroupDao().create(contactGroupJoin.get(k));
                                                }
                                                clAdapter.notifyDataSetChanged();
                                            } catch (SQLException e) {
                                                Log.e(TAG, "Cannot create contact: " + e.getMessage());
                                            }
                                            contactImageUri = null;
                                            participantsDialog.dismiss();
                                        }
                                    });
                                }
                            });
                        } else if (id == R.id.action_main_settings) {
                            // The sound setting "do_sound" defaults to true. commit writes it
                            // synchronously, where most other writes in this class use apply.
                            final View sView = getLayoutInflater().inflate(R.layout.settings, null);
                            final CheckBox cb = (CheckBox) sView.findViewById(R.id.setting_sound_checked);
                            cb.setChecked(settings.getBoolean("do_sound", true));
                            final AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this).create();
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                dialog.setInverseBackgroundForced(true);
                            }
                            dialog.setTitle(getResources().getString(R.string.action_settings));
                            dialog.setView(sView);
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor ed = settings.edit();
                                    ed.putBoolean("do_sound", cb.isChecked());
                                    ed.commit();
                                    dialog.dismiss();
                                }
                            });
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setIcon(android.R.drawable.ic_dialog_alert);
                            dialog.show();
                        } else if (id == R.id.action_main_about) {
                            View aView = getLayoutInflater().inflate(R.layout.about, null);
                            AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this).create();
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                dialog.setInverseBackgroundForced(true);
                            }
                            dialog.setTitle(getResources().getString(R.string.about));
                            dialog.setView(aView);
                            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setIcon(android.R.drawable.ic_dialog_alert);
                            dialog.show();
                        } else if (id == R.id.action_change_version) {
                            final AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this).create();
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                dialog.setInverseBackgroundForced(true);
                            }
                            dialog.setTitle(getResources().getString(R.string.action_change_version));
                            // Same four choices and preference values as the first-run look
                            // chooser, saved with commit, then the activity is recreated to apply
                            // them.
                            final View versionView = getLayoutInflater().inflate(R.layout.settings_version_dialog, null);
                            dialog.setView(versionView);
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    RadioGroup rg = (RadioGroup) versionView.findViewById(R.id.setting_rg);
                                    if (rg.getCheckedRadioButtonId() != View.NO_ID) {
                                        SharedPreferences.Editor ed = settings.edit();
                                        int id = rg.getCheckedRadioButtonId();
                                        if (id == R.id.setting_v_rm) {
                                            ed.putInt("w_version", 2);
                                            ed.putBoolean("round_version", true);
                                        } else if (id == R.id.setting_v_ro) {
                                            ed.putInt("w_version", 1);
                                            ed.putBoolean("round_version", true);
                                        } else if (id == R.id.setting_v_sm) {
                                            ed.putInt("w_version", 2);
                                            ed.putBoolean("round_version", false);
                                        } else {
                                            ed.putInt("w_version", 1);
                                            ed.putBoolean("round_version", false);
                                        }
                                        ed.commit();
                                    }
                                    dialog.dismiss();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        recreate();
                                    } else {
                                        finish();
                                    }
                                }
                            });
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setIcon(android.R.drawable.ic_dialog_alert);
                            dialog.show();
                        } else if (id == R.id.action_toggle_icon) {
                            // Flips the action bar logo between visible and gone. The state is not
                            // saved, so a recreate or a new start shows the logo as the layout
                            // defines it.
                            View iconView = getSupportActionBar().getCustomView().findViewById(R.id.ab_logo);
                            if (iconView != null) {
                                iconView.setVisibility((iconView.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
                            }
                        }
                        // Every item is reported as handled, including ids not matched above.
                        return true;
                    }
                });

                popup.show();
            }
        });

        // The interstitial is shown as soon as it finishes loading; loading starts only from
        // onResume.
        iAd = new InterstitialAd(this);
        iAd.setAdUnitId(getString(R.string.ad_int_id));
        iAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                iAd.show();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Refresh the list only while it is shown
                if (activityVisible) {
                    initializeList(lv);
                }
                // WakeLocker.release runs on every broadcast, whether or not the list was rebuilt.
                WakeLocker.release();
            }
        };
        // The receiver stays registered for the activity's whole life and is unregistered in
        // onDestroy.
        registerReceiver(receiver, new IntentFilter("com.talrevia.apps.fakecallandchat.refresh"));

        // Binds the Play Store billing service explicitly by package; mServiceConn receives the
        // binder.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the list is rebuilt, so refresh broadcasts from here on rebuild it too.
        activityVisible = true;
        // init list (new DB contact may be here)
        initializeList(lv);

        // adRequest is rebuilt on every resume; the null check below skips loading the
        // interstitial when it is null.
        adRequest = AdsAndAnalytics.createAdRequest();

        // Each resume creates a new Handler and posts another 30-second task; tasks posted on
        // earlier resumes still run.
        mHandler = new Handler();
        // re-enable ads after 30 seconds
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                enableAds = true;
            }
        }, (30 * 1000));

        // The first resume (execs 0) loads only on a coin flip; later ones load whenever enableAds
        // is true. For example: first resume, 0 > 0 is false, so nextBoolean decides and execs
        // becomes 1; at the next resume within 30 seconds of a load, enableAds is false, so execs
        // stays 1 and nothing loads.
        if (enableAds && (execs++ > 0 || rand.nextBoolean())) {
            if(adRequest != null) {
                iAd.loadAd(adRequest);
                enableAds = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        activityVisible = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Successful results are routed by request code; a crop error has its own branch below
        // because it is not RESULT_OK.
        if (resultCode == RESULT_OK) {
            if (requestCode == Crop.REQUEST_PICK) {
                // A picked image is resized and handed to the cropper before it can reach any
                // dialog.
                beginCrop(data.getData());
            } else if (requestCode == Crop.REQUEST_CROP) {
                handleCrop(resultCode, data);
            } else if (requestCode == 10594) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                // 0 is the billing service's success code
                if (responseCode == 0) {
                    try {
                        // A null or malformed purchase JSON ends in the JSONException branch and
                        // is only logged.
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        String token = jo.getString("purchaseToken");
                        String oId = jo.getString("orderId");
                        String dPl = jo.getString("developerPayload");
                        String myDPHash = "VGliMmRyYWguMTAwLUNoYXRzaW0=";
                        // The purchase is consumed only when its developerPayload equals the fixed
                        // string and no "order_" flag exists yet for this order id; otherwise only
                        // a log line is written.
                        if (myDPHash.equals(dPl) && !settings.getBoolean("order_" + oId, false)) {
                            // The consume task gets the product id and order id along with the
                            // binder, and the purchase token is passed to execute.
                            NetUtil.ConsumeAsyncTask consumeTask = new NetUtil.ConsumeAsyncTask(ChatActivity.this, mService, sku, oId);
                            consumeTask.execute(token);
                            Log.i(TAG, "Item " + sku + " purchased.");
                        } else {
                            Log.i(TAG, "Item " + sku + " NOT purchased. Cheater. This incident is being reported.");
                        }
                    } catch (JSONException je) {
                        Log.i(TAG, "Item purchase cancelled: " + je.getMessage());
                    }
                } else {
                    Log.i(TAG, "Item purchase unsuccessful; Code=" + responseCode);
                }
            }
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == Crop.RESULT_ERROR) {
            // Passing the error result on lets handleCrop show the cropper's message.
            handleCrop(resultCode, data);
        }
        // super is called for every result, after this class's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resizes the picked image and saves the copy to a file from getOutputMediaFile, then crops
     * that copy into outputUri. A failed resize or save shows the storage toast and stops before
     * any crop starts.
     */
    private void beginCrop(Uri source) {
        Uri outputUri = ImageUtils.getOutputMediaFileUri(this, ImageUtils.MEDIA_TYPE_IMAGE, false);
        Uri resizedUri;
        try {
            Bitmap resized = ImageUtils.getBitmapAndResize(this, source, true);
            resizedUri = ImageUtils.saveBitmapToLocation(resized, ImageUtils.getOutputMediaFile(this, ImageUtils.MEDIA_TYPE_IMAGE, true));
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.error_media_storage), Toast.LENGTH_SHORT).show();
            return;
        }
        if (outputUri != null) {
            // asSquare limits the crop to a square; the cropped result comes back to
            // onActivityResult as Crop.REQUEST_CROP.
            new Crop(resizedUri).output(outputUri).asSquare().start(this);
        } else {
            Toast.makeText(this, getString(R.string.error_media_storage), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles a crop result. On success it stores the output in contactImageUri and shows it in
     * addContactIV; otherwise it shows a toast.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK && result != null) {
            contactImageUri = Crop.getOutput(result);
            if (contactImageUri != null) {
                addContactIV.setImageURI(contactImageUri);
                addContactIV.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(this, getString(R.string.error_media_storage), Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        } else if (result == null) {
            Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the helper on first use and reuses it for the rest of the activity's life.
     */
    private DatabaseHelper getDbHelper () {
        if (_dbHelper == null) {
            _dbHelper = DatabaseHelper.getHelper(this);
        }
        return _dbHelper;
    }

    /**
     * Rebuilds contacts from the database, contact rows first and then group rows, sorts them and
     * sets a new adapter on lv. An SQL error stops adding rows, and whatever was added before it
     * is still shown.
     */
    private void initializeList(ListView lv) {
        // Clearing first keeps repeated calls from onResume and the refresh receiver from listing
        // the same rows twice.
        contacts.clear(); // clear list just in case

        List<Contact> dbContacts = null;
        List<Group> dbGroups = null;
        try {
            dbContacts = getDbHelper().getContactDao().queryForAll();
            if (dbContacts != null && dbContacts.size() > 0) {
                for (int i = 0; i < dbContacts.size(); i++) {
                    System.gc(); // try to free memory
                    addContactToList(dbContacts.get(i));
                }
            }
            dbGroups = getDbHelper().getGroupDao().queryForAll();
            if (dbGroups != null && dbGroups.size() > 0) {
                for (int i = 0; i < dbGroups.size(); i++) {
                    addGroupToList(dbGroups.get(i));
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot query contacts: " + e.getMessage());
        }

        // When both queries returned nothing, or failed before returning, the empty label shows
        // and an adapter over the empty list is still set, so later additions have an adapter to
        // notify.
        if ((dbContacts == null || dbContacts.size() == 0) && (dbGroups == null || dbGroups.size() == 0)) {
            noContactsTV.setVisibility(View.VISIBLE);
            clAdapter = new ContactListAdapter(ChatActivity.this, contacts);
            lv.setAdapter(clAdapter);
            return;
        }

        noContactsTV.setVisibility(View.GONE);

        // Sorting and then reversing puts the rows in the reverse of ContactRowData's natural
        // order.
        Collections.sort(contacts);
        Collections.reverse(contacts);

        // A new adapter replaces the old one, so clAdapter always refers to the adapter over the
        // current contacts list.
        clAdapter = new ContactListAdapter(ChatActivity.this, contacts);
        lv.setAdapter(clAdapter);

    }

    /**
     * Builds one contact row from the contact and its conversation and appends it to contacts.
     * Every summary helper accepts a null conversation and returns its default value.
     */
    private void addContactToList(Contact c) {
        ContactRowData cr = new ContactRowData();
        cr.setContactOrGroupId(c.getId());
        cr.setContactName(c.getName());
        cr.setGroup(false);

        // Unread counts come from a database query, while the other summaries below read the
        // conversation's message collection.
        cr.setUnreadMessages(getUnreadMessagesForConversation(c.getConversation()));

        // A missing, empty or unloadable picture falls back to the default contact picture.
        if (c.getPicUri() != null && !c.getPicUri().equals("")) {
            try {
                Bitmap picBM = ImageUtils.getBitmapAndResize(ChatActivity.this, Uri.parse(c.getPicUri()), true);
                if (picBM == null) {
                    throw new IOException("Could not build Bitmap image");
                }
                cr.setContactPic(picBM);
            } catch (IOException e) {
                Log.e(TAG, "Couldn't load image from Uri: " + c.getPicUri());
                cr.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
            }
        } else {
            cr.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
        }
        cr.setLastMessage(getLastMessageForConversation(c.getConversation()));
        cr.setLastConnection(getLastConnectionForConversation(c.getConversation()));
        cr.setReadStatus(getReadStatusForConversation(c.getConversation()));
        // The id is left null when the contact has no conversation, which is what makes a click
        // create one.
        cr.setConversationId((c.getConversation() != null)?c.getConversation().getId():null);
        contacts.add(cr);

        // Adding any row hides the empty label.
        if (noContactsTV.getVisibility() == View.VISIBLE) {
            noContactsTV.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a group row the same way as addContactToList, but flags it as a group and prefixes
     * the last message with its sender.
     */
    private void addGroupToList(Group g) {
        ContactRowData cr = new ContactRowData();
        cr.setContactOrGroupId(g.getId());
        cr.setContactName(g.getName());
        cr.setGroup(true);

        cr.setUnreadMessages(getUnreadMessagesForConversation(g.getConversation()));

        if (g.getPicUri() != null && !g.getPicUri().equals("")) {
            try {
                Bitmap picBM = ImageUtils.getBitmapAndResize(ChatActivity.this, Uri.parse(g.getPicUri()), true);
                if (picBM == null) {
                    throw new IOException("Could not build Bitmap image");
                }
                cr.setContactPic(picBM);
            } catch (IOException e) {
                Log.e(TAG, "Couldn't load image from Uri: " + g.getPicUri());
                cr.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
            }
        } else {
            cr.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
        }
        // The preview is the sender prefix followed by the last shown message; for example a
        // sender named Ann and the content hello give "Ann: hello", while an own or image message
        // gets no prefix.
        cr.setLastMessage(getLastMessageContactForGroupConversation(g.getConversation()) + getLastMessageForConversation(g.getConversation()));
        cr.setLastConnection(getLastConnectionForConversation(g.getConversation()));
        cr.setReadStatus(getReadStatusForConversation(g.getConversation()));
        cr.setConversationId((g.getConversation() != null)?g.getConversation().getId():null);
        contacts.add(cr);

        if (noContactsTV.getVisibility() == View.VISIBLE) {
            noContactsTV.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the icon for the read status of the latest message that has show set. With no
     * conversation, no messages or no shown message, it returns the server-receive icon.
     */
    private Bitmap getReadStatusForConversation(Conversation c) {
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_server_receive);

        if (c == null) {
            return b;
        }

        // The messages are copied into a list so they can be sorted by Message's natural order
        // without touching the conversation's collection; the loop then walks back from the end to
        // the first shown message.
        List<Message> messages = new ArrayList<Message>(c.getMessages());
        if (messages.size() == 0) {
            return b;
        }
        Collections.sort(messages);
        for (int k = messages.size(); k > 0; k--) {
            Message lm = messages.get(k - 1);
            if (lm != null && lm.isShow()) {
                // In the newer look, statuses 5 and 6 map to null, so the row gets no icon.
                b = getMessageReadStatusBitmap(lm.getReadStatus());
                break;
            }
        }
        return b;
    }

    /**
     * Counts the conversation's shown messages with status 6 by running a query and taking the
     * size of the result. With no conversation, or when the query fails, the count is 0.
     */
    private int getUnreadMessagesForConversation(Conversation c) {
        int unread = 0;
        if (c == null) {
            return unread;
        }
        try {
            // read status 6 marks an unread message
            unread = getDbHelper().getMessageDao().queryBuilder().where().eq("readStatus", 6).and().eq("show", true).and().eq("conversation_id", c.getId()).query().size();
        } catch (SQLException e) {
            Log.e(TAG, "Couldn't fetch messages for conversation: " + c.getId());
        }
        return unread;
    }

    /**
     * Returns the content of the latest shown message, or the message_image string when that
     * message is an image. With no conversation, no messages or no shown message, it returns the
     * platform's OK string.
     */
    private String getLastMessageForConversation(Conversation c) {
        String last = getString(android.R.string.ok);
        if (c == null) {
            return last;
        }
        List<Message> messages = new ArrayList<Message>(c.getMessages());
        if (messages.size() == 0) {
            return last;
        }
        Collections.sort(messages);

        for (int k = messages.size(); k > 0; k--) {
            Message lm = messages.get(k - 1);
            if (lm != null && lm.isShow()) {
                if (1 != lm.getImageMessage()) {
                    last = lm.getContent();
                } else {
                    last = getString(R.string.message_image);
                }
                break;
            }
        }
        return last;
    }

    /**
     * Returns the sender prefix for a group's preview, taken from the latest shown message that
     * has a contact. The prefix is empty for own or image messages, and it is the contact_add_name
     * string plus ": " when no such message exists.
     */
    private String getLastMessageContactForGroupConversation(Conversation c) {
        String last = getString(R.string.contact_add_name) + ": ";
        if (c == null) {
            return last;
        }
        List<Message> messages = new ArrayList<Message>(c.getMessages());
        if (messages.size() == 0) {
            return last;
        }
        Collections.sort(messages);

        for (int k = messages.size(); k > 0; k--) {
            Message lm = messages.get(k - 1);
            // Messages without a contact are passed over, so the prefix can come from an earlier
            // message than the one getLastMessageForConversation shows.
            if (lm != null && lm.getContact() != null && lm.isShow()) {
                if (1 == lm.getIsOwnMessage()) {
                    last = "";
                } else {
                    if (1 != lm.getImageMessage()) {
                        last = lm.getContact().getName() + ": ";
                    } else {
                        last = "";
                    }
                }
                break;
            }
        }
        return last;
    }

    /**
     * Returns the time of the last message after sorting, whether or not it is shown; with no
     * conversation or no messages it returns the current time.
     */
    private Date getLastConnectionForConversation(Conversation c) {
        Date last = new Date();
        if (c == null) {
            return last;
        }
        List<Message> messages = new ArrayList<Message>(c.getMessages());
        if (messages.size() == 0) {
            return new Date();
        }
        Collections.sort(messages);
        Message lm = messages.get(messages.size() - 1);
        if (lm != null) {
            last = new Date(lm.getDateTime());
        }
        return last;
    }

    /**
     * Maps read statuses 1 to 6 to their status icons; any other value gets the server-receive
     * icon. In the newer look (wVersion 2), statuses 5 and 6 return null.
     */
    private Bitmap getMessageReadStatusBitmap(int readStatus) {
        Bitmap b = null;
        switch (readStatus) {
            case 1:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_server_receive);
                break;
            case 2:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_client_received);
                break;
            case 3:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_client_read);
                break;
            case 4:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_gray_waiting);
                break;
            case 5:
                if (wVersion == 2) {
                    b = null;
                } else {
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_read);
                }
                break;
            case 6:
                if (wVersion == 2) {
                    b = null;
                } else {
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_unread);
                }
                break;
            default:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_server_receive);
        }
        return b;
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate; the billing service is unbound only if a
        // binder was received.
        unregisterReceiver(receiver);
        if (mService != null) {
            unbindService(mServiceConn);
        }
        super.onDestroy();
    }
}
