/*
 * Lists every stored module with a toggle for whether it is added, and reloads the list whenever a
 * ModuleChangedEvent is posted. reloadModules clears the adapter and starts LoadModulesTask, which
 * reads the modules from dataManager. The task's onPostExecute then gives built-in types a default
 * icon and adds one ModuleItem per module. Tapping a row flips the item's added flag and saves it
 * through UpdateModuleTask. getView picks each row's icon from icon-font names, bundled assets,
 * the file cache or placeholder drawables, and tints it by theme.
 */
package com.wellaren.explore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.core.AppInitializer;
import com.wellaren.data.Module;
import com.wellaren.event.ModuleChangedEvent;
import com.wellaren.task.AsyncLoader;
import com.wellaren.helper.StringHelper;
import com.wellaren.util.ErrorLogger;
import com.wellaren.util.HashHelper;
import com.mikepenz.iconics.IconicsDrawable;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public final class ModuleListFragment extends Fragment {
    private ApplicationContext context;

    private ListView listView;
    private ModuleAdapter adapter;
    private TextView emptyText;
    private ProgressBar progressBar;
    private List<Module> modules = null;
    private Module module = null;
    private boolean modulesLoaded = false;
    private List<String> assetNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get Context
        context = (ApplicationContext) getActivity().getApplicationContext();
        try {
            // The names of the files in the "module" assets folder are listed once here and
            // checked by getView. If listing fails, assetNames stays null, and asset-named icons
            // then end in getView's catch block with the default drawable.
            assetNames = Arrays.asList(getResources().getAssets().list("module"));
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
        AppInitializer.initialize(context);
        module = context.dataManager.getCurrentModule();

        // The guard avoids registering twice, which EventBus rejects with an exception; the
        // registration is undone in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2130903151, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyText = (TextView) view.findViewById(2131689690);
        listView = (ListView) view.findViewById(2131689691);
        progressBar = (ProgressBar) view.findViewById(2131689692);

        listView.setCacheColorHint(Color.TRANSPARENT);
        adapter = new ModuleAdapter(context);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(itemClickListener);

        // Loading starts only after the adapter exists, because reloadModules clears it first.
        this.reloadModules();

        context.tracker.trackPage("ExploreSource");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * EventBus calls methods with this name on the main thread, so reloading here can touch the
     * adapter and list directly.
     */
    public void onEventMainThread(ModuleChangedEvent event) {
        reloadModules();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The item is flipped in place so the checkbox redraws at once; UpdateModuleTask saves the new
     * value in the background.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Get the item at the selected position
            ModuleItem item = (ModuleItem) parent.getItemAtPosition(position);

            // Toggle value
            item.added = !item.added;
            modulesLoaded = true;

            // Save value to DB
            new UpdateModuleTask(item).execute();

            // Notify Data Set Changed
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Nulling modules makes loadModules query the database again, and clearing reloaded lets
     * onPostExecute refill the adapter. Both must be reset before the task starts.
     */
    private void reloadModules() {
        this.modules = null;
        this.reloaded = false;
        adapter.clear();
        adapter.notifyDataSetChanged();
        new LoadModulesTask().execute();
    }

    private boolean reloaded = false;

    final class LoadModulesTask extends AsyncLoader {
        boolean changed = false;

        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected Object doInBackground() {
            return loadModules();
        }

        private Void loadModules() {
            try {
                // Get the modules from db
                if (modules == null) {
                    modules = context.dataManager.getModules();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // A fragment that has left its activity returns without touching the list.
                if (!isAdded()) {
                    return;
                }

                if (!reloaded) {
                    if (modules != null && modules.size() > 0) {
                        for (int i = 0; i < modules.size(); i++) {
                            Module m1 = modules.get(i);
                            // Default icons are set only for modules whose icon is null, and only
                            // for these six types; any other type keeps a null icon and gets
                            // placeholders in getView. The icon is set on the loaded Module
                            // object, and nothing in this method saves it.
                            if (m1.getIcon() == null) {
                                if (m1.getType().equals("Downloads")) {
                                    m1.setIcon("download.png");
                                } else if (m1.getType().equals("Sync")) {
                                    m1.setIcon("sync_now.png");
                                } else if (m1.getType().equals("Themes")) {
                                    m1.setIcon("switch_theme.png");
                                } else if (m1.getType().equals("Settings")) {
                                    m1.setIcon("settings.png");
                                } else if (m1.getType().equals("Customize")) {
                                    m1.setIcon("customize.png");
                                } else if (m1.getType().equals("Explore")) {
                                    m1.setIcon("explore.png");
                                }
                            }
                            // iconFilter is the last constructor argument, after type, so the
                            // order differs from the getters' order in the field list.
                            ModuleItem item = new ModuleItem(m1.getModuleId(), m1.getName(), m1.getIcon(), m1.getIsAdded(),
                                    m1.getIsCreatedByUser(), m1.getType(), m1.getIsIconFilter());
                            adapter.add(item);
                        }
                    }

                    // The adapter is attached after it has been filled; setting reloaded stops a
                    // second fill until the next reloadModules.
                    listView.setAdapter(adapter);
                    reloaded = true;
                }

                if (changed) {
                    adapter.notifyDataSetChanged();
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Writes only the added flag for the item's moduleId. Unlike ToggleModuleTask it posts no
     * ModuleChangedEvent, so this list is not reloaded after its own toggle.
     */
    private final class UpdateModuleTask extends AsyncLoader {
        private ModuleItem item;

        public UpdateModuleTask(ModuleItem item) {
            super();
            this.item = item;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground() {
            context.dataManager.setModuleAdded(item.moduleId, item.added);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

        }

        @Override
        protected void onCancelled() {

        }

    }

    /**
     * Holds a row's views on the row's tag, so recycled rows skip findViewById.
     */
    static final class ModuleViewHolder {
        TextView text;
        ImageView icon;
        ImageView checkBox;
    }

    public final class ModuleAdapter extends ArrayAdapter<ModuleItem> {
        private Context context;

        public ModuleAdapter(Context context) {
            super(context, 0);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ModuleItem item = getItem(position);

            ModuleViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(2130903152, null);
                holder = new ModuleViewHolder();
                holder.text = (TextView) convertView.findViewById(2131689553);
                holder.icon = (ImageView) convertView.findViewById(2131689552);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
                // Now we set the holder to the converterView.
                convertView.setTag(holder);
            } else {
                // Here, as the converterView is not null, we use the holder.
                holder = (ModuleViewHolder) convertView.getTag();
            }

            if (holder.icon != null) {
                if (item.icon != null) {
                    // An icon not starting with "http:" is read as a file name under the module
                    // assets folder; for example, "sync_now.png" opens "module/sync_now.png".
                    if (!item.icon.startsWith("http:")) {
                        String icon = item.icon;

                        // A blank icon name picks "talk.png" for Forum modules and "feed.png" for
                        // every other type.
                        if (icon.trim().length() == 0) {
                            if (item.type.equals("Forum")) {
                                icon = "talk.png";
                            } else {
                                icon = "feed.png";
                            }
                        }
                        // The stream is closed in finally; a failure to close it is logged and the
                        // placeholder image is set.
                        InputStream is = null;
                        try {
                            is = getResources().getAssets().open("module/" + icon);
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            holder.icon.setImageBitmap(bitmap);
                        } catch (IOException e) {
                            ErrorLogger.log(e);
                            holder.icon.setImageResource(2130837744);
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    ErrorLogger.log(e);
                                    holder.icon.setImageResource(2130837744);
                                }
                            }
                        }
                    } else {
                        Uri uri = Uri.parse(item.icon);
                        holder.icon.setImageURI(uri);
                    }
                } else {
                    holder.icon.setImageResource(2130837744);
                }
            }

            // This drawable is the one set on the icon below. An icon starting with "gmd_" or
            // "faw_" is drawn from an icon font with 2dp padding. A name found in assetNames is
            // loaded from the module assets folder. An icon starting with "http" is looked up in
            // fileCache under the hash of its text, with a placeholder drawable when it is absent.
            // Anything else, including a null icon, gets the default drawable.
            Drawable drawable = null;
            boolean iconFilter = item.iconFilter;

            try {
                if (item.icon != null) {
                    if (item.icon.startsWith("gmd_") || item.icon.startsWith("faw_")) {
                        // iconic
                        drawable = new IconicsDrawable(getActivity(), item.icon).paddingDp(2);
                    } else {
                        // custom
                        if (assetNames.contains(item.icon)) {
                            InputStream ims = getActivity().getAssets().open("module/" + item.icon);
                            try {
                                drawable = Drawable.createFromStream(ims, null);
                            } finally {
                                ims.close();
                            }
                        } else if (item.icon.startsWith("http")) {
                            String fileName = HashHelper.hashText(item.icon);
                            if (ModuleListFragment.this.context.fileCache != null
                                    && ModuleListFragment.this.context.fileCache.contains(fileName)) {
                                drawable = ModuleListFragment.this.context.fileCache.getDrawable(fileName);
                            } else {
                                // The getDrawable overload that takes a theme exists from Lollipop
                                // on; older releases use the one-argument form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    drawable = getResources().getDrawable(2130837869, getActivity().getTheme());
                                } else {
                                    drawable = getResources().getDrawable(2130837869);
                                }
                            }
                            // Disable icon filter for external icon
                            iconFilter = false;
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                drawable = getResources().getDrawable(2130837679, getActivity().getTheme());
                            } else {
                                drawable = getResources().getDrawable(2130837679);
                            }
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        drawable = getResources().getDrawable(2130837679, getActivity().getTheme());
                    } else {
                        drawable = getResources().getDrawable(2130837679);
                    }
                }

            } catch (Exception ex) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = getResources().getDrawable(2130837679, getActivity().getTheme());
                } else {
                    drawable = getResources().getDrawable(2130837679);
                }
                ErrorLogger.log(ex);
            }

            // A tint follows the theme's dark or light text color. Tinting depends on the module's
            // iconFilter, but is turned off for http icons. setColorFilter(null) clears the tint
            // left by an earlier use of a recycled row.
            if (iconFilter) {
                if (ModuleListFragment.this.context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                    holder.icon.setColorFilter(getResources().getColor(2131624132));
                } else {
                    holder.icon.setColorFilter(getResources().getColor(2131624133));
                }
            } else {
                holder.icon.setColorFilter(null);
            }
            holder.icon.setImageDrawable(drawable);
            holder.text.setText(StringHelper.toDisplayText(context, item.name));
            if (ModuleListFragment.this.context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                holder.text.setTextColor(getResources().getColor(2131624132));
            } else {
                holder.text.setTextColor(getResources().getColor(2131624133));
            }

            // An added item shows the checked image with a partly transparent blue tint; any other
            // item shows the unchecked image in gray.
            if (item.added) {
                holder.checkBox.setImageResource(2130837757);
                holder.checkBox.setColorFilter(Color.argb(200, 60, 178, 239));
            } else {
                holder.checkBox.setImageResource(2130837758);
                holder.checkBox.setColorFilter(Color.argb(200, 200, 200, 200));
            }

            return convertView;
        }

    }

    /**
     * A view copy of one Module. added is flipped in place by clicks and written back by moduleId;
     * type picks the blank-icon fallback, and iconFilter decides whether the icon is tinted.
     */
    public final class ModuleItem {
        public Long moduleId;
        public String name;
        public String icon;
        public boolean added;
        public boolean iconFilter;
        public boolean createdByUser;
        public String type;

        public ModuleItem(Long moduleId, String name, String icon, boolean added, boolean createdByUser, String type,
                boolean iconFilter) {
            this.moduleId = moduleId;
            this.name = name;
            this.icon = icon;
            this.added = added;
            this.createdByUser = createdByUser;
            this.type = type;
            this.iconFilter = iconFilter;
        }
    }
}
