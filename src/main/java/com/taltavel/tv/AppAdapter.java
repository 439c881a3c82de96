/*
 * Renders the launcher's row of app cards in a RecyclerView and hosts every popup reached from a
 * card or from the settings entry point. Each bind sizes the card from the column preference,
 * picks a banner, named style or icon look, and wires click, long-press, key and focus handlers
 * that act on the card's current adapter position. Reordering, hiding, renaming and restyling
 * change the shared apps list or AppInfo fields in place, write the result through AppPreferences,
 * then notify the adapter. Settings dialogs nest: a child hides its parent and shows it again on
 * close, while a dialog opened without a parent returns focus to the app MainActivity last
 * recorded.
 */
package com.taltavel.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Adapter cho RecyclerView.
 * Tham so so-cot duoc doc tu AppPreferences moi lan onBindViewHolder,
 * nen co the thay doi runtime bang cach goi notifyDataSetChanged().
 */
public class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callback run whenever a card gains focus or is renamed, with that card's AppInfo; the
     * constructor accepts null here and every call site checks for it before calling.
     */
    public interface OnAppFocusedListener {
        void onAppFocused(AppInfo app);
    }

    /**
     * Used for inflating and resources, and cast to MainActivity or Activity at several call
     * sites; those hooks only run when the context really is such an activity, and are skipped
     * otherwise.
     */
    private final Context context;
    /**
     * The list is changed in place, by swaps in moveItem and by removal in the hide action, so the
     * caller that passed it sees the new order; saveOrder writes its package names in exactly this
     * order.
     */
    private final List<AppInfo> apps;
    private final AppPreferences preferences;
    private final OnAppFocusedListener focusListener;
    private final int cornerRadiusPx;
    /**
     * Set in onAttachedToRecyclerView; moveItem needs it to find the moved card's holder and
     * refocus it, and skips that step while it is still null.
     */
    private RecyclerView recyclerView;
    /**
     * Position of the card being moved, or -1 when no move is in progress; it follows the card on
     * each swap so the glow and badge stay with it.
     */
    private int moveModePosition = -1;

    public AppAdapter(Context context, List<AppInfo> apps, AppPreferences preferences, OnAppFocusedListener focusListener) {
        this.context = context;
        this.apps = apps;
        this.preferences = preferences;
        this.focusListener = focusListener;
        // Corner radius of 14 dp converted to pixels and truncated; at density 2.0 it is 28 px.
        // The same value drives the holder's outline and the Glide RoundedCorners transform, so
        // clip and image corners match.
        this.cornerRadiusPx = (int) (14 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        // Kept so moveItem can post a refocus to the list after a swap.
        recyclerView = rv;
    }

    @Override
    public int getItemCount() {
        // Counts the live list, so swaps and removals made through this adapter are reflected
        // immediately.
        return apps.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only one view type exists, which is why onBindViewHolder casts every holder to
        // AppViewHolder without checking.
        return 0; // 0: APP
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_app, parent, false);
        // The radius is handed to the holder so its outline provider is built once per inflated
        // card.
        return new AppViewHolder(view, cornerRadiusPx);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Sizing runs on every bind rather than at creation, so a column change followed by
        // notifyDataSetChanged resizes recycled cards too.
        applyDimensions(viewHolder.itemView);
        AppViewHolder holder = (AppViewHolder) viewHolder;
        // info is captured here for the click and focus lambdas, which therefore act on the
        // AppInfo bound at this moment; the long-press and menu-key paths read apps at the live
        // position instead.
        AppInfo info = apps.get(position);

        // Both background and badge are set in each branch because holders are recycled; a holder
        // that once showed the moving card would otherwise keep its glow and badge.
        if (moveModePosition == position) {
            holder.itemView.setBackgroundResource(R.drawable.card_moving_glow);
            holder.moveBadge.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setBackgroundResource(R.drawable.card_focus_glow);
            holder.moveBadge.setVisibility(View.GONE);
        }

        applyCardStyle(holder, info);

        // Listeners are replaced on every bind. Each lambda asks the holder for its binding
        // position at event time, because swaps and removals shift positions after binding;
        // NO_POSITION or an index past the end means the holder is stale and the event is dropped.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= apps.size()) return;

            // While any card is in move mode, a click only ends move mode, which saves the order,
            // and does not launch the app.
            if (moveModePosition != -1) {
                exitMoveMode();
                Toast.makeText(context, String.format(context.getString(R.string.toast_saved_position), info.label), Toast.LENGTH_SHORT).show();
            } else {
                if (context instanceof MainActivity) {
                    ((MainActivity) context).saveLastFocusedApp(pos, info.packageName);
                }
                try {
                    // A null launchIntent does nothing; a failing startActivity, for example when
                    // no activity handles the intent, shows the cannot-open toast instead of
                    // propagating.
                    if (info.launchIntent != null) context.startActivity(info.launchIntent);
                } catch (Exception e) {
                    Toast.makeText(context, String.format(context.getString(R.string.toast_cannot_open), info.label), Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && pos < apps.size()) {
                showAppOptionsDialog(apps.get(pos), pos);
            }
            // Returning true consumes the long press even when the position was stale, so no click
            // is delivered after it.
            return true;
        });

        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return false;

            // Chan DPAD_LEFT tai item dau tien va DPAD_RIGHT tai item cuoi cung
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && pos == 0) {
                return true;
            }
            // These edge checks run before the ACTION_DOWN filter, so both the down and the up
            // event are consumed. With 5 apps, getItemCount() - 1 is 4, so DPAD_RIGHT on position
            // 4 is swallowed and focus stays in the row; DPAD_LEFT on position 0 behaves the same.
            // In move mode this also keeps the card from being pushed past either end.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (pos >= getItemCount() - 1) {
                    return true;
                }
            }

            // Everything below reacts only to key-down, so one press is handled once rather than
            // on both down and up.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (pos >= apps.size()) return false;

            // The menu key opens the same options dialog as a long press, using the live position.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                showAppOptionsDialog(apps.get(pos), pos);
                return true;
            }
            // Arrow keys move a card only when the focused card is the one in move mode; on any
            // other card they fall through to normal focus movement. Each press swaps with one
            // neighbour, so two right presses from position 1 leave the card at position 3.
            if (moveModePosition != -1 && moveModePosition == pos) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    moveItem(pos, pos - 1);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    moveItem(pos, pos + 1);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    exitMoveMode();
                    Toast.makeText(context, context.getString(R.string.toast_move_completed), Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            // Returning false lets the RecyclerView and the activity handle every other key,
            // including plain D-pad focus movement.
            return false;
        });

        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Gaining focus scales the card to 106% over 160 ms; losing focus animates it back
                // to 100%, so no card stays enlarged.
                v.animate().scaleX(1.06f).scaleY(1.06f).setDuration(160).start();
                int p = holder.getBindingAdapterPosition();
                // The stale-position check guards only the save of the last focused app; the focus
                // listener is still told about info.
                if (p != RecyclerView.NO_POSITION) {
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).saveLastFocusedApp(p, info.packageName);
                    }
                }
                if (focusListener != null) {
                    focusListener.onAppFocused(info);
                }
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(160).start();
            }
        });
    }

    /**
     * Banner priority: a non-blank customBannerUrl wins over any style, then one of the five named
     * styles, otherwise the app's own banner, and failing that its icon and label. Choosing a
     * named style or default elsewhere empties the URL, which the trim check treats as absent.
     */
    private void applyCardStyle(AppViewHolder holder, AppInfo info) {
        // A null style becomes "default"; the "file" and "url" values written by the pickers match
        // none of the named styles, so with a blank URL they render the same as default.
        String styleToApply = (info.customStyle != null) ? info.customStyle : "default";
        String urlToApply = info.customBannerUrl;

        if (urlToApply != null && !urlToApply.trim().isEmpty()) {
            holder.banner.setVisibility(View.VISIBLE);
            holder.fallbackContainer.setVisibility(View.GONE);
            // A solid card colour sits behind the image while it loads or if it cannot be loaded.
            holder.cardInner.setCardBackgroundColor(Color.parseColor("#16202C"));
            // Glide decodes to at most 320 by 180 in RGB_565, which takes 2 bytes per pixel
            // instead of 4, then center-crops and rounds the corners; RESOURCE caching keeps the
            // transformed result on disk so later binds skip the decode. The string may be a web
            // URL or a local file path.
            Glide.with(context)
                    .load(urlToApply)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(320, 180)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(cornerRadiusPx)))
                    .into(holder.banner);
        } else {
            // The five named styles differ only in the drawable: each hides the banner view, makes
            // the card colour transparent so the drawable shows, and fills the icon and label
            // fallback, loading the icon through getOrLoadIcon if needed.
            if ("glass_dark".equals(styleToApply)) {
                holder.banner.setVisibility(View.GONE);
                holder.fallbackContainer.setVisibility(View.VISIBLE);
                holder.cardInner.setCardBackgroundColor(android.graphics.Color.TRANSPARENT);
                holder.cardInner.setBackground(ContextCompat.getDrawable(context, R.drawable.banner_style_dark_glass));
                holder.icon.setImageDrawable(info.getOrLoadIcon(context));
                holder.fallbackLabel.setText(info.label);
            } else if ("neon_cyan".equals(styleToApply)) {
                holder.banner.setVisibility(View.GONE);
                holder.fallbackContainer.setVisibility(View.VISIBLE);
                holder.cardInner.setCardBackgroundColor(android.graphics.Color.TRANSPARENT);
                holder.cardInner.setBackground(ContextCompat.getDrawable(context, R.drawable.banner_style_neon_cyan));
                holder.icon.setImageDrawable(info.getOrLoadIcon(context));
                holder.fallbackLabel.setText(info.label);
            } else if ("sunset_purple".equals(styleToApply)) {
                holder.banner.setVisibility(View.GONE);
                holder.fallbackContainer.setVisibility(View.VISIBLE);
                holder.cardInner.setCardBackgroundColor(android.graphics.Color.TRANSPARENT);
                holder.cardInner.setBackground(ContextCompat.getDrawable(context, R.drawable.banner_style_sunset_purple));
                holder.icon.setImageDrawable(info.getOrLoadIcon(context));
                holder.fallbackLabel.setText(info.label);
            } else if ("emerald".equals(styleToApply)) {
                holder.banner.setVisibility(View.GONE);
                holder.fallbackContainer.setVisibility(View.VISIBLE);
                holder.cardInner.setCardBackgroundColor(android.graphics.Color.TRANSPARENT);
                holder.cardInner.setBackground(ContextCompat.getDrawable(context, R.drawable.banner_style_emerald));
                holder.icon.setImageDrawable(info.getOrLoadIcon(context));
                holder.fallbackLabel.setText(info.label);
            } else if ("ruby".equals(styleToApply)) {
                holder.banner.setVisibility(View.GONE);
                holder.fallbackContainer.setVisibility(View.VISIBLE);
                holder.cardInner.setCardBackgroundColor(android.graphics.Color.TRANSPARENT);
                holder.cardInner.setBackground(ContextCompat.getDrawable(context, R.drawable.banner_style_ruby));
                holder.icon.setImageDrawable(info.getOrLoadIcon(context));
                holder.fallbackLabel.setText(info.label);
            } else {
                // The drawable is cleared here because a recycled holder may still carry a named
                // style's background from an earlier bind.
                holder.cardInner.setBackground(null);
                holder.cardInner.setCardBackgroundColor(Color.parseColor("#16202C"));
                
                // With the app's own banner the image is loaded exactly like a custom URL; without
                // one the card shows the icon and label instead.
                if (info.banner != null) {
                    holder.banner.setVisibility(View.VISIBLE);
                    holder.fallbackContainer.setVisibility(View.GONE);
                    Glide.with(context)
                            .load(info.banner)
                            .format(DecodeFormat.PREFER_RGB_565)
                            .override(320, 180)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(cornerRadiusPx)))
                            .into(holder.banner);
                } else {
                    holder.banner.setVisibility(View.GONE);
                    holder.fallbackContainer.setVisibility(View.VISIBLE);
                    holder.icon.setImageDrawable(info.getOrLoadIcon(context));
                    holder.fallbackLabel.setText(info.label);
                }
            }
        }
    }

    // ---- Move mode ----

    public void enterMoveMode(int position) {
        // Moving the highlight from one card to another rebinds both, so the old card loses its
        // glow and badge and the new one gains them; the long instructions toast is shown each
        // time.
        int previous = moveModePosition;
        moveModePosition = position;
        if (previous != -1) notifyItemChanged(previous);
        if (moveModePosition != -1) notifyItemChanged(moveModePosition);
        Toast.makeText(context, context.getString(R.string.toast_move_instructions), Toast.LENGTH_LONG).show();
    }

    public void exitMoveMode() {
        // The old index is read before the reset so the glowing card can be rebound in its normal
        // look; the order is saved on every exit, even when nothing moved.
        int previous = moveModePosition;
        moveModePosition = -1;
        if (previous != -1) notifyItemChanged(previous);
        saveOrder();
    }

    public boolean moveItem(int fromPosition, int toPosition) {
        // Rejects any index outside 0..size-1 and a move onto itself; with 8 apps, moving from 7
        // to 8 or from 0 to -1 returns false, which the options dialog uses to skip its toast.
        if (fromPosition < 0 || fromPosition >= apps.size() || toPosition < 0 || toPosition >= apps.size() || fromPosition == toPosition) return false;
        // Callers pass neighbouring positions, so a swap equals one step; from 2 to 3 the two
        // cards trade places and notifyItemMoved animates it without rebinding the rest.
        Collections.swap(apps, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // Move mode follows the card to its new slot, so the next arrow press moves the same card
        // again.
        moveModePosition = toPosition;
        // The order is written after every single step, so whatever order exists when the launcher
        // closes mid-move is kept.
        saveOrder();
        // Sau khi swap + notifyItemMoved, requestFocus() cho item o vi tri moi
        // duoc hoan lai bang post() de RecyclerView kip bind xong item.
        if (recyclerView != null) {
            recyclerView.post(() -> {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(toPosition);
                // findViewHolderForAdapterPosition returns null when the slot is not laid out, and
                // then focus is left where it is.
                if (vh != null) vh.itemView.requestFocus();
            });
        }
        return true;
    }

    private void saveOrder() {
        // Only package names are stored, in current list order; after a hide the removed app is
        // already gone from the list, so it is left out.
        List<String> packageNames = new ArrayList<>();
        for (AppInfo app : apps) packageNames.add(app.packageName);
        preferences.saveAppOrder(packageNames);
    }

    // ---- App Options dialog (long press / menu key) ----

    private void showAppOptionsDialog(AppInfo info, int position) {
        // Each dialog inflates its own layout and makes the window background transparent so only
        // the layout's own background shows.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_app_options, null);
        dialog.setView(v);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Start time for the 350 ms guard used by every action below: any click within that window
        // after opening does nothing and leaves the dialog open.
        long openedAt = System.currentTimeMillis();

        ImageView customIcon = v.findViewById(R.id.dialog_app_icon);
        TextView customTitle = v.findViewById(R.id.dialog_app_title);
        TextView customPkg = v.findViewById(R.id.dialog_app_pkg);
        customIcon.setImageDrawable(info.getOrLoadIcon(context));
        customTitle.setText(info.label);
        customPkg.setText(info.packageName);

        // position is the one captured when this dialog opened; each action dismisses first and
        // then uses it.
        v.findViewById(R.id.action_move).setOnClickListener(view -> {
            if (System.currentTimeMillis() - openedAt < 350) return;
            dialog.dismiss();
            enterMoveMode(position);
        });
        v.findViewById(R.id.action_move_left).setOnClickListener(view -> {
            if (System.currentTimeMillis() - openedAt < 350) return;
            dialog.dismiss();
            // moveItem returns false at either end, such as moving left from position 0, and then
            // no toast appears; the dialog is already closed in both cases.
            if (moveItem(position, position - 1)) {
                Toast.makeText(context, String.format(context.getString(R.string.toast_moved_left), info.label), Toast.LENGTH_SHORT).show();
            }
        });
        v.findViewById(R.id.action_move_right).setOnClickListener(view -> {
            if (System.currentTimeMillis() - openedAt < 350) return;
            dialog.dismiss();
            if (moveItem(position, position + 1)) {
                Toast.makeText(context, String.format(context.getString(R.string.toast_moved_right), info.label), Toast.LENGTH_SHORT).show();
            }
        });
        v.findViewById(R.id.action_rename).setOnClickListener(view -> {
            if (System.currentTimeMillis() - openedAt < 350) return;
            dialog.dismiss();
            showRenameDialog(info, position);
        });
        v.findViewById(R.id.action_change_icon).setOnClickListener(view -> {
            if (System.currentTimeMillis() - openedAt < 350) return;
            dialog.dismiss();
            showBannerStyleDialog(info, position);
        });
        v.findViewById(R.id.action_app_info).setOnClickListener(view -> {
            if (System.currentTimeMillis() - openedAt < 350) return;
            dialog.dismiss();
            try {
                // Opens the system app details screen for this package, addressed by a package:
                // Uri; a failure to start it shows a toast.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + info.packageName));
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.toast_cannot_open_settings), Toast.LENGTH_SHORT).show();
            }
        });
        // Hiding stores the flag, removes the card from the list, animates its removal and
        // rewrites the saved order without it; the app comes back only through the unhide action
        // in showManageAppsDialog.
        v.findViewById(R.id.action_hide).setOnClickListener(view -> {
            if (System.currentTimeMillis() - openedAt < 350) return;
            dialog.dismiss();
            preferences.setHidden(info.packageName, true);
            apps.remove(position);
            notifyItemRemoved(position);
            saveOrder();
            Toast.makeText(context, String.format(context.getString(R.string.toast_hidden_app), info.label), Toast.LENGTH_SHORT).show();
        });

        // The focus restore runs however the dialog closes, whether by BACK or by an action's own
        // dismiss.
        attachFocusRestoreOnDismiss(dialog);
        dialog.show();
    }

    /**
     * Gan OnDismissListener de khoi phuc focus ve vi tri MainActivity da ghi
     * nho khi dialog dong. Dialog con mo tu ben trong mot dialog cha thi dung
     * setupChildDialogNavigation() thay vi ham nay.
     */
    private void attachFocusRestoreOnDismiss(AlertDialog dialog) {
        dialog.setOnDismissListener(d -> restoreActivityFocus());
    }

    private void restoreActivityFocus() {
        // Any context other than MainActivity has no remembered focus, so nothing happens.
        if (context instanceof MainActivity) {
            ((MainActivity) context).restoreLastFocus();
        }
    }

    private void showRenameDialog(AppInfo info, int position) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_rename_app, null);
        dialog.setView(v);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        EditText input = v.findViewById(R.id.edit_app_name);
        input.setText(info.label);
        // The cursor is placed after the current name so typing continues from its end.
        input.setSelection(info.label.length());

        v.findViewById(R.id.btn_cancel).setOnClickListener(view -> dialog.dismiss());
        v.findViewById(R.id.btn_save).setOnClickListener(view -> {
            String newName = input.getText().toString().trim();
            // Blank or whitespace-only input keeps the old name; the dialog closes either way. A
            // new name changes the shared AppInfo and is stored as a custom label keyed by package
            // name.
            if (!newName.isEmpty()) {
                info.label = newName;
                preferences.setCustomLabel(info.packageName, newName);
                notifyItemChanged(position);
                // The focus listener is called again so whatever shows the focused app's name
                // picks up the new label at once.
                if (focusListener != null) focusListener.onAppFocused(info);
                Toast.makeText(context, String.format(context.getString(R.string.toast_saved_name), newName), Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
        });
        attachFocusRestoreOnDismiss(dialog);
        dialog.show();
    }

    /**
     * Entries that open another picker dismiss this dialog first, so its focus restore runs before
     * the next dialog appears; the style buttons apply their choice and close this dialog.
     */
    private void showBannerStyleDialog(AppInfo info, int position) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_change_banner, null);
        dialog.setView(v);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        v.findViewById(R.id.style_local_image).setOnClickListener(view -> {
            dialog.dismiss();
            showLocalImagePickerDialog(info, position);
        });

        v.findViewById(R.id.style_default).setOnClickListener(view -> {
            info.customStyle = "default";
            info.customBannerUrl = ""; // Xoa luon link neu co de ve mac dinh 100%
            // Both the style and the emptied URL are written so that, once reloaded from
            // preferences, applyCardStyle again falls through to the app's own banner.
            preferences.setCustomStyle(info.packageName, info.customStyle);
            preferences.setCustomBannerUrl(info.packageName, info.customBannerUrl);
            notifyItemChanged(position);
            dialog.dismiss();
            Toast.makeText(context, context.getString(R.string.toast_restored_default), Toast.LENGTH_SHORT).show();
        });

        v.findViewById(R.id.style_dark_glass).setOnClickListener(view -> {
            setAppStyle(info, position, "glass_dark", dialog);
        });

        v.findViewById(R.id.style_neon_cyan).setOnClickListener(view -> {
            setAppStyle(info, position, "neon_cyan", dialog);
        });

        v.findViewById(R.id.style_sunset_purple).setOnClickListener(view -> {
            setAppStyle(info, position, "sunset_purple", dialog);
        });

        v.findViewById(R.id.style_emerald).setOnClickListener(view -> {
            setAppStyle(info, position, "emerald", dialog);
        });

        v.findViewById(R.id.style_ruby).setOnClickListener(view -> {
            setAppStyle(info, position, "ruby", dialog);
        });

        v.findViewById(R.id.style_custom_url).setOnClickListener(view -> {
            dialog.dismiss();
            showCustomUrlDialog(info, position);
        });

        v.findViewById(R.id.btn_banner_close).setOnClickListener(view -> dialog.dismiss());

        attachFocusRestoreOnDismiss(dialog);
        dialog.show();
    }

    /**
     * Shared by the five named style buttons; the URL is emptied because applyCardStyle lets any
     * non-blank URL override the style.
     */
    private void setAppStyle(AppInfo info, int position, String style, AlertDialog dialog) {
        info.customStyle = style;
        info.customBannerUrl = ""; // Xoa luon link neu co de uu tien styles built-in
        preferences.setCustomStyle(info.packageName, style);
        preferences.setCustomBannerUrl(info.packageName, info.customBannerUrl);
        notifyItemChanged(position);
        dialog.dismiss();
        Toast.makeText(context, String.format(context.getString(R.string.toast_applied_style), info.label), Toast.LENGTH_SHORT).show();
    }

    private void showLocalImagePickerDialog(AppInfo info, int position) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_local_images, null);
        dialog.setView(v);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout container = v.findViewById(R.id.images_list_container);
        TextView emptyText = v.findViewById(R.id.no_images_text);

        // Thumbnails are 64 by 40 dp; at density 2.0 that is 128 by 80 px.
        float density = context.getResources().getDisplayMetrics().density;
        final int targetWidth = (int) (64 * density); // Giu thumbnail nhat
        final int targetHeight = (int) (40 * density);

        // The scan runs once while the dialog is built, so the list is fixed for the life of this
        // dialog.
        List<File> localImages = scanLocalImages();

        if (localImages.isEmpty()) {
            emptyText.setText(R.string.empty_local_images);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            for (File file : localImages) {
                // Each row is built in code: a focusable, clickable horizontal row with a selector
                // background, a thumbnail, and a weighted text column with the file name and full
                // path.
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                row.setBackground(ContextCompat.getDrawable(context, R.drawable.menu_item_selector));
                row.setFocusable(true);
                row.setClickable(true);
                int pad = (int) (12 * density);
                int padV = (int) (10 * density);
                row.setPadding(pad, padV, pad, padV);
                row.setGravity(Gravity.CENTER_VERTICAL);
                
                // Margins are set on the params object already attached to the row, then
                // reassigned so the change is applied.
                LinearLayout.LayoutParams rowLp = (LinearLayout.LayoutParams) row.getLayoutParams();
                rowLp.setMargins(0, (int) (4 * density), 0, (int) (4 * density));
                row.setLayoutParams(rowLp);

                // Anh
                ImageView thumb = new ImageView(context);
                thumb.setLayoutParams(new LinearLayout.LayoutParams(targetWidth, targetHeight));
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);

                int rad = (int) (8 * density);
                Glide.with(context)
                        .load(file)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(rad)))
                        .into(thumb);
                row.addView(thumb);

                // Thong tin
                LinearLayout textCol = new LinearLayout(context);
                textCol.setOrientation(LinearLayout.VERTICAL);
                // Width 0 with weight 1 lets the text column take whatever width the thumbnail
                // leaves.
                textCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                textCol.setPadding((int) (14 * density), 0, (int) (8 * density), 0);

                TextView name = new TextView(context);
                name.setText(file.getName());
                name.setTextColor(Color.parseColor("#FFFFFF"));
                name.setTextSize(14);
                name.setMaxLines(1);
                textCol.addView(name);

                TextView path = new TextView(context);
                path.setText(file.getAbsolutePath());
                path.setTextColor(Color.parseColor("#708595"));
                path.setTextSize(11);
                path.setMaxLines(1);
                textCol.addView(path);

                row.addView(textCol);

                // Khi vuot tao hieu ung phong to row item
                row.setOnFocusChangeListener((viewRow, hasFocus) -> {
                    if (hasFocus) {
                        // Focused rows grow to 102% over 120 ms and shrink back when focus leaves.
                        viewRow.animate().scaleX(1.02f).scaleY(1.02f).setDuration(120).start();
                    } else {
                        viewRow.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start();
                    }
                });

                row.setOnClickListener(view -> {
                    // The absolute path goes into customBannerUrl, so applyCardStyle sees a
                    // non-blank banner and Glide loads it from the file; "file" is stored as the
                    // style alongside it.
                    info.customBannerUrl = file.getAbsolutePath();
                    info.customStyle = "file";
                    preferences.setCustomBannerUrl(info.packageName, info.customBannerUrl);
                    preferences.setCustomStyle(info.packageName, info.customStyle);
                    notifyItemChanged(position);
                    dialog.dismiss();
                    Toast.makeText(context, String.format(context.getString(R.string.toast_applied_image), file.getName()), Toast.LENGTH_SHORT).show();
                });

                container.addView(row);
            }
        }

        v.findViewById(R.id.btn_images_close).setOnClickListener(view -> dialog.dismiss());
        attachFocusRestoreOnDismiss(dialog);
        dialog.show();
    }

    /**
     * Collects up to 60 image files from download, picture and camera folders on primary storage
     * and on other volumes under /storage, without duplicates, sorted newest first. The public
     * directory and the two fixed paths for each folder can name the same place, which the
     * canonical-path check collapses.
     */
    private List<File> scanLocalImages() {
        List<File> result = new ArrayList<>();
        Set<String> uniquePaths = new HashSet<>();

        List<File> libraryPaths = new ArrayList<>();
        libraryPaths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        libraryPaths.add(new File("/sdcard/Download"));
        libraryPaths.add(new File("/storage/emulated/0/Download"));

        libraryPaths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        libraryPaths.add(new File("/sdcard/Pictures"));
        libraryPaths.add(new File("/storage/emulated/0/Pictures"));

        libraryPaths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        libraryPaths.add(new File("/sdcard/DCIM"));
        libraryPaths.add(new File("/storage/emulated/0/DCIM"));

        // Quét thư mục /storage để tìm ổ đĩa phụ/USB
        File storageRoot = new File("/storage");
        if (storageRoot.exists() && storageRoot.isDirectory()) {
            File[] storageVolumes = storageRoot.listFiles();
            if (storageVolumes != null) {
                for (File vol : storageVolumes) {
                    // Every other directory under /storage is treated as a volume and gets its
                    // Download, Pictures and DCIM folders added; emulated and self are skipped,
                    // and primary storage is covered by the fixed entries above.
                    if (vol.isDirectory() && !vol.getName().equals("emulated") && !vol.getName().equals("self")) {
                        libraryPaths.add(new File(vol, "Download"));
                        libraryPaths.add(new File(vol, "Pictures"));
                        libraryPaths.add(new File(vol, "DCIM"));
                    }
                }
            }
        }

        for (File dir : libraryPaths) {
            // Missing folders and null entries are skipped; listFiles may still return null, for
            // example for an unreadable folder, which is skipped as well.
            if (dir != null && dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Zero-length files are left out. Names are lower-cased with Locale.ROOT,
                        // so "IMG_01.JPG" becomes "img_01.jpg" and matches .jpg whatever the
                        // device language.
                        if (file.isFile() && file.length() > 0) {
                            String name = file.getName().toLowerCase(Locale.ROOT);
                            if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".webp")) {
                                // Loc trung đường dẫn sử dụng canonical path
                                try {
                                    // add returns false for a canonical path already seen, so a
                                    // photo reached through both /sdcard/Download and
                                    // /storage/emulated/0/Download is listed once. If resolving
                                    // the canonical path throws, the File is checked with
                                    // contains, which only matches an identical path.
                                    if (uniquePaths.add(file.getCanonicalPath())) {
                                        result.add(file);
                                    }
                                } catch (Exception e) {
                                    if (!result.contains(file)) {
                                        result.add(file);
                                    }
                                }
                                
                                // This break leaves only the current folder; the check after the
                                // folder loop then stops scanning the remaining folders once 60
                                // files are held.
                                if (result.size() >= 60) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (result.size() >= 60) {
                break;
            }
        }
        
        // Sắp xếp danh sách ảnh theo thời gian chỉnh sửa mới nhất lên trên cùng (Descending)
        Collections.sort(result, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        
        return result;
    }

    /**
     * The rename layout is reused here; the code relies on its root being a ViewGroup whose first
     * two children are the title and description TextViews, or the casts throw ClassCastException.
     */
    private void showCustomUrlDialog(AppInfo info, int position) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_rename_app, null);
        dialog.setView(v);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView title = (TextView) ((ViewGroup) v).getChildAt(0);
        TextView desc = (TextView) ((ViewGroup) v).getChildAt(1);
        title.setText(R.string.title_banner_url);
        desc.setText(R.string.sub_banner_url);

        EditText input = v.findViewById(R.id.edit_app_name);
        input.setHint("https://example.com/banner.png");
        // The current banner source is shown for editing; after a local file pick that is the
        // file's path.
        input.setText(info.customBannerUrl);

        v.findViewById(R.id.btn_cancel).setOnClickListener(view -> dialog.dismiss());
        v.findViewById(R.id.btn_save).setOnClickListener(view -> {
            String rawUrl = input.getText().toString().trim();
            // Empty input leaves the banner as it was; any other trimmed text becomes the banner
            // source and "url" is recorded as the style.
            if (!rawUrl.isEmpty()) {
                info.customBannerUrl = rawUrl;
                info.customStyle = "url";
                preferences.setCustomBannerUrl(info.packageName, info.customBannerUrl);
                preferences.setCustomStyle(info.packageName, info.customStyle);
                notifyItemChanged(position);
                Toast.makeText(context, context.getString(R.string.toast_banner_url_saved), Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
        });
        attachFocusRestoreOnDismiss(dialog);
        dialog.show();
    }

    /**
     * Root settings dialog. Each child dialog gets it as parent, hides it while open and shows it
     * again on close. Optional buttons are wired only if the layout contains them, and their
     * labels show the preference values read at the moment it opens.
     */
    public void showManageAppsDialog() {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_manage_apps, null);
        dialog.setView(v);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        v.findViewById(R.id.btn_open_settings).setOnClickListener(view -> {
            dialog.dismiss();
            try {
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.toast_cannot_open_settings), Toast.LENGTH_SHORT).show();
            }
        });

        TextView manageChannelsButton = v.findViewById(R.id.btn_manage_channels);
        if (manageChannelsButton != null) {
            manageChannelsButton.setOnClickListener(view -> showManageChannelsDialog(dialog));
        }

        TextView manageIconsButton = v.findViewById(R.id.btn_manage_icons);
        if (manageIconsButton != null) {
            manageIconsButton.setOnClickListener(view -> showManageIconsDialog(dialog));
        }

        // btn_change_wallpaper is wired without a null check, so the layout must contain it.
        View btnChangeWallpaper = v.findViewById(R.id.btn_change_wallpaper);
        btnChangeWallpaper.setOnClickListener(view -> showChangeWallpaperDialog(dialog));

        TextView screensaverButton = v.findViewById(R.id.btn_screensaver_settings);
        if (screensaverButton != null) {
            // The label is built once here; the screensaver dialog rewrites it in place when a new
            // timeout is picked.
            int currentTimeout = preferences.getScreensaverTimeoutMinutes();
            screensaverButton.setText(getScreensaverButtonLabel(currentTimeout));
            screensaverButton.setOnClickListener(view -> showScreensaverTimeoutDialog(dialog));
        }

        TextView languageButton = v.findViewById(R.id.btn_language_settings);
        if (languageButton != null) {
            String currentLang = preferences.getLanguage();
            String langName = LanguageManager.getLanguageDisplayName(currentLang);
            languageButton.setText(String.format(context.getString(R.string.btn_language_settings), langName));
            languageButton.setOnClickListener(view -> showLanguageSelectionDialog(dialog));
        }

        TextView autoCleanButton = v.findViewById(R.id.btn_toggle_auto_clean);
        if (autoCleanButton != null) {
            boolean isAutoClean = preferences.isAutoCleanCacheEnabled();
            autoCleanButton.setText(isAutoClean ? context.getString(R.string.btn_auto_clean_on) : context.getString(R.string.btn_auto_clean_off));
            autoCleanButton.setTextColor(Color.WHITE);
            autoCleanButton.setOnClickListener(view -> {
                // The state is read again from preferences on every click, so repeated clicks
                // alternate between on and off. Switching on also runs an immediate clean in
                // MainActivity; switching off does nothing further.
                boolean newState = !preferences.isAutoCleanCacheEnabled();
                preferences.setAutoCleanCacheEnabled(newState);
                autoCleanButton.setText(newState ? context.getString(R.string.btn_auto_clean_on) : context.getString(R.string.btn_auto_clean_off));
                autoCleanButton.setTextColor(Color.WHITE);

                if (newState && context instanceof MainActivity) {
                    ((MainActivity) context).cleanCacheNow(true);
                }
            });
        }

        TextView restartTvButton = v.findViewById(R.id.btn_restart_tv);
        if (restartTvButton != null) {
            restartTvButton.setOnClickListener(view -> showPowerMenuDialog(dialog));
        }

        TextView updateButton = v.findViewById(R.id.btn_check_update);
        if (updateButton != null) {
            // An empty stored version means none has been detected; otherwise the button is
            // highlighted only when compareVersions returns a positive value for the stored
            // version against the installed one.
            String latest = preferences.getLatestDetectedVersion();
            String current = UpdateManager.getCurrentVersionName(context);
            if (!latest.isEmpty() && UpdateManager.compareVersions(latest, current) > 0) {
                updateButton.setText(String.format(context.getString(R.string.btn_update_available), latest));
                updateButton.setTextColor(Color.parseColor("#00E5FF"));
            } else {
                updateButton.setText(String.format(context.getString(R.string.btn_check_update), current));
                updateButton.setTextColor(Color.WHITE);
            }
            updateButton.setOnClickListener(view -> {
                if (context instanceof Activity) {
                    // checkManual receives this dialog and a callback; the callback redoes the
                    // same comparison with the newly stored version, reusing the installed version
                    // read when the dialog opened.
                    UpdateManager.checkManual((Activity) context, dialog, () -> {
                        // Cap nhat lai text
                        String newLatest = preferences.getLatestDetectedVersion();
                        if (!newLatest.isEmpty() && UpdateManager.compareVersions(newLatest, current) > 0) {
                            updateButton.setText(String.format(context.getString(R.string.btn_update_available), newLatest));
                            updateButton.setTextColor(Color.parseColor("#00E5FF"));
                        } else {
                            updateButton.setText(String.format(context.getString(R.string.btn_check_update), current));
                            updateButton.setTextColor(Color.WHITE);
                        }
                    });
                }
            });
        }

        LinearLayout hiddenContainer = v.findViewById(R.id.hidden_apps_container);
        TextView noHiddenText = v.findViewById(R.id.no_hidden_apps_text);
        // Hidden apps come from preferences, since they are no longer in the adapter's list.
        List<String> hiddenPackages = preferences.getHiddenPackages();

        if (hiddenPackages.isEmpty()) {
            noHiddenText.setVisibility(View.VISIBLE);
        } else {
            noHiddenText.setVisibility(View.GONE);
            PackageManager pm = context.getPackageManager();
            for (String pkg : hiddenPackages) {
                View item = LayoutInflater.from(context).inflate(R.layout.item_hidden_app, hiddenContainer, false);
                ImageView icon = item.findViewById(R.id.hidden_app_icon);
                TextView name = item.findViewById(R.id.hidden_app_name);
                TextView unhideBtn = item.findViewById(R.id.btn_unhide_action);

                String appName = pkg;
                Drawable appIcon = null;
                // When the package cannot be looked up, for instance after it was uninstalled,
                // PackageManager throws and the row keeps the package name and the default system
                // icon.
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                    appName = pm.getApplicationLabel(ai).toString();
                    appIcon = pm.getApplicationIcon(ai);
                } catch (Exception ignored) {}

                if (appIcon != null) icon.setImageDrawable(appIcon);
                else icon.setImageResource(android.R.drawable.sym_def_app_icon);

                name.setText(appName);
                final String finalAppName = appName;

                // One listener serves the whole row and its unhide button: it clears the flag,
                // closes the settings dialog and asks MainActivity to reload installed apps, which
                // is how the card returns to the row.
                View.OnClickListener unhideAction = view -> {
                    preferences.setHidden(pkg, false);
                    dialog.dismiss();
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).loadInstalledApps();
                    }
                    Toast.makeText(context, String.format(context.getString(R.string.toast_unhidden_app), finalAppName), Toast.LENGTH_SHORT).show();
                };

                item.setOnClickListener(unhideAction);
                unhideBtn.setOnClickListener(unhideAction);
                hiddenContainer.addView(item);
            }
        }

        v.findViewById(R.id.btn_manage_close).setOnClickListener(view -> dialog.dismiss());
        // Only this root dialog restores app focus on close; its children show it again instead.
        attachFocusRestoreOnDismiss(dialog);
        dialog.show();
    }

    public void showPowerMenuDialog(AlertDialog dialog) {
        // The power menu is always opened with a parent; the parent stays hidden while this shows
        // and returns on close unless an action removes the listener first.
        AlertDialog powerDialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_power_options, null);
        powerDialog.setView(v);
        if (powerDialog.getWindow() != null) {
            powerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Installs the dismiss listener that shows the parent again; the restart and off actions
        // remove it at click time.
        setupChildDialogNavigation(dialog, powerDialog);

        TextView btnRestart = v.findViewById(R.id.btn_power_restart);
        if (btnRestart != null) {
            btnRestart.setOnClickListener(view -> {
                // Cleared first, so that dismissing this dialog does not show the menu below again.
                // The menu is only hidden, which isShowing() reads as not showing, so it is
                // dismissed without asking.
                powerDialog.setOnDismissListener(null);
                powerDialog.dismiss();
                if (dialog != null) {
                    dialog.dismiss();
                }
                triggerRestartTv();
            });
        }

        TextView btnOff = v.findViewById(R.id.btn_power_off);
        if (btnOff != null) {
            btnOff.setOnClickListener(view -> {
                powerDialog.setOnDismissListener(null);
                powerDialog.dismiss();
                if (dialog != null) {
                    dialog.dismiss();
                }
                triggerTurnOffTv();
            });
        }

        TextView btnClose = v.findViewById(R.id.btn_power_close);
        if (btnClose != null) {
            btnClose.setOnClickListener(view -> powerDialog.dismiss());
        }

        powerDialog.show();
    }

    /**
     * Tries up to four intents in order and stops at the first one startActivity accepts; any
     * exception, such as ActivityNotFoundException when nothing handles the action or
     * SecurityException for a protected action, moves on to the next. NEW_TASK is added each time
     * because context is only typed as a Context.
     */
    private void triggerRestartTv() {
        try {
            // 1. Try to trigger standard Sony RC Power Key overlay Intent
            Intent sonyOverlay = new Intent("com.sony.dtv.rcpowerkey.intent.action.SHOW_RC_POWER_KEY_APP");
            // The first attempt names an explicit component; the second sends the same action
            // without one and lets the system resolve it.
            sonyOverlay.setComponent(new ComponentName("com.sony.dtv.rcpowerkey", "com.sony.dtv.rcpowerkey.app.MainActivity"));
            sonyOverlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(sonyOverlay);
            return;
        } catch (Exception ignored) {}

        try {
            // 2. Try generic Sony Power Key Action
            Intent sonyGeneric = new Intent("com.sony.dtv.rcpowerkey.intent.action.SHOW_RC_POWER_KEY_APP");
            sonyGeneric.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(sonyGeneric);
            return;
        } catch (Exception ignored) {}

        try {
            // 3. Try standard Request Shutdown Intent
            Intent reboot = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
            reboot.putExtra("android.intent.extra.KEY_CONFIRM", true);
            reboot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(reboot);
            return;
        } catch (Exception ignored) {}

        try {
            // 4. Fallback to generic System Device Info Settings panel
            Intent info = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
            info.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(info);
        } catch (Exception e) {
            // Reached only when all four intents failed to start.
            Toast.makeText(context, context.getString(R.string.toast_cannot_open_power_menu), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries four ways in order and returns at the first success: the accessibility service, a
     * device-admin screen lock, a shell key event, and finally a toast telling the user to use the
     * remote.
     */
    private void triggerTurnOffTv() {
        // 1. Ưu tiên điều khiển nguồn qua Accessibility Service
        if (TaltavelAccessibilityService.turnOffScreen()) {
            return;
        }

        // 2. Thử dùng DevicePolicyManager lockNow() (Cần quyền Device Admin)
        try {
            android.app.admin.DevicePolicyManager dpm = (android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            android.content.ComponentName adminComponent = new android.content.ComponentName(context, AdminReceiver.class);
            // lockNow is only called when AdminReceiver is an active device admin; otherwise, or
            // on any exception, the next way is tried.
            if (dpm != null && dpm.isAdminActive(adminComponent)) {
                dpm.lockNow();
                return;
            }
        } catch (Exception ignored) {}

        // 3. Thử dùng lệnh shell input keyevent
        try {
            // Runs the input command with key code 26 and waits for it to exit, blocking the
            // calling thread meanwhile. Only exit status 0 counts as success; any other status or
            // an exception falls through to the toast.
            Process p = Runtime.getRuntime().exec(new String[]{"input", "keyevent", "26"});
            p.waitFor();
            if (p.exitValue() == 0) {
                return;
            }
        } catch (Exception ignored) {}

        // 4. Toast hướng dẫn người dùng bấm nút nguồn trên remote nếu tất cả đều thất bại
        Toast.makeText(context, context.getString(R.string.toast_press_power_remote), Toast.LENGTH_SHORT).show();
    }

    /**
     * Khi mo mot dialog CON tu ben trong dialog CHA: an dialog cha trong luc
     * dialog con dang hien, roi hien lai dialog cha khi dialog con bi dong
     * (neu Activity van con song). Neu khong co dialog cha, dialog con se
     * khoi phuc focus nhu attachFocusRestoreOnDismiss().
     */
    private void setupChildDialogNavigation(AlertDialog parent, AlertDialog child) {
        // Hiding rather than dismissing keeps the parent and its views alive, so it can be shown
        // again and its buttons updated while it is hidden.
        if (parent != null) {
            parent.hide();
            child.setOnDismissListener(d -> {
                try {
                    // The parent is shown again only while the host activity is neither finishing
                    // nor destroyed, and any exception from show is swallowed; a context that is
                    // not an Activity never gets its parent back.
                    if (context instanceof Activity && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                        parent.show();
                    }
                } catch (Exception ignored) {}
            });
        } else {
            attachFocusRestoreOnDismiss(child);
        }
    }

    /**
     * Hien thi danh sach cac kenh (theo tep tin Package).
     * Bat/tat hien thi kenh tren trang chu (TV Home Launcher).
     */
    public void showManageChannelsDialog(AlertDialog dialog) {
        AlertDialog channelsDialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_manage_channels, null);
        channelsDialog.setView(v);
        if (channelsDialog.getWindow() != null) {
            channelsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        LinearLayout container = v.findViewById(R.id.channels_list_container);
        TextView emptyText = v.findViewById(R.id.no_channels_text);

        // The service is only available through MainActivity; otherwise null is passed to
        // loadAllChannels.
        TmdbService tmdbService = null;
        if (context instanceof MainActivity) {
            tmdbService = ((MainActivity) context).getTmdbService();
        }

        PackageManager pm = context.getPackageManager();

        // Tu dong tat cac kenh dang bat (enabled) cua cac ung dung da bi GO CAI
        boolean cleanedUp = false;
        if (preferences != null) {
            java.util.Set<String> keysToRemove = new java.util.HashSet<>();
            // The enabled keys are copied into a new set and the disables are applied after the
            // loop, so the iteration never sees the changes it causes.
            java.util.Set<String> enabledKeys = new java.util.HashSet<>(preferences.getEnabledChannelKeys());
            for (String key : enabledKeys) {
                // Only keys beginning with "channel_" are checked, and four listed keys are
                // excluded from the check.
                if (key.startsWith("channel_") && 
                    !key.equals("channel_watch_next") && 
                    !key.equals("channel_tmdb_trending") && 
                    !key.equals("channel_tmdb_popular") && 
                    !key.equals("channel_com.vxm.voiceassist.googletv")) {
                    
                    // The package is the text after "channel_" up to the first "#" or, if there is
                    // none, the first "_": "channel_com.example.app#12" and
                    // "channel_com.example.app_3" both give "com.example.app".
                    String remaining = key.substring("channel_".length());
                    String pkg = remaining;
                    if (remaining.contains("#")) {
                        pkg = remaining.substring(0, remaining.indexOf("#"));
                    } else if (remaining.contains("_")) {
                        pkg = remaining.substring(0, remaining.indexOf("_"));
                    }
                    
                    if (!ChannelManager.isPackageInstalled(pm, pkg)) {
                        keysToRemove.add(key);
                    }
                }
            }
            // Stale keys are stored as disabled, and channels are reloaded only if at least one
            // key changed.
            if (!keysToRemove.isEmpty()) {
                for (String key : keysToRemove) {
                    preferences.setChannelEnabled(key, false);
                }
                cleanedUp = true;
            }
        }
        if (cleanedUp && context instanceof MainActivity) {
            ((MainActivity) context).reloadChannels();
        }

        // Tai TOAN BO danh sach kenh goc
        List<ChannelManager.ChannelItem> loadedChannels = ChannelManager.loadAllChannels(context, tmdbService);
        List<ChannelManager.ChannelItem> availableChannels = new ArrayList<>();

        // Channels without programs are never listed, even when enabled.
        for (ChannelManager.ChannelItem item : loadedChannels) {
            if (item.programs == null || item.programs.isEmpty()) {
                continue;
            }
            
            // Chi hien thi cac kenh cua cac ung dung co cai dat thuc te, cung cac kenh khong co package, cua launcher hoac cua he thong TV
            boolean isSystemChannel = (item.packageName == null || 
                                      item.packageName.equals("com.taltavel.tv") || 
                                      item.packageName.equals("android.media.tv") || 
                                      ChannelManager.isPackageInstalled(pm, item.packageName));
            
            // A channel is listed when it has no package, belongs to this launcher or to
            // "android.media.tv", or its package is installed.
            if (isSystemChannel) {
                availableChannels.add(item);
            }
        }

        if (availableChannels.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);

            for (ChannelManager.ChannelItem channel : availableChannels) {
                View item = LayoutInflater.from(context).inflate(R.layout.item_channel_toggle, container, false);

                ImageView img = item.findViewById(R.id.channel_app_icon);
                TextView title = item.findViewById(R.id.channel_title);
                TextView sub = item.findViewById(R.id.channel_subtitle);
                TextView badge = item.findViewById(R.id.channel_toggle_badge);

                // Hien icon ung dung
                if (channel.appIcon != null) {
                    img.setImageDrawable(channel.appIcon);
                } else {
                    img.setImageResource(android.R.drawable.sym_def_app_icon);
                }

                // Ten ung dung + ten channel
                if (channel.displayName != null && !channel.displayName.isEmpty() && !channel.displayName.equalsIgnoreCase(channel.appName)) {
                    // With app name "Movies" and display name "Trending" the title is "Movies •
                    // Trending"; a display name equal to the app name, ignoring case, shows just
                    // the app name.
                    title.setText(channel.appName + " • " + channel.displayName);
                } else {
                    title.setText(channel.appName);
                }
                // The subtitle shows the program count through a format string.
                sub.setText(String.format(context.getString(R.string.channel_items_count), channel.programs.size()));

                // Kiem tra trang thai dang luu trong preferences
                String key = channel.getUniqueKey();
                // The badge starts from the stored state when the dialog opens.
                boolean isEnabled = preferences.isChannelEnabled(key);
                updateToggleBadge(badge, isEnabled);

                item.setOnClickListener(view -> {
                    // The state is read again on each click, because isEnabled above was captured
                    // only once, so repeated clicks alternate; MainActivity reloads channels after
                    // every toggle so the home screen follows at once.
                    boolean currentState = preferences.isChannelEnabled(key);
                    boolean newState = !currentState;
                    preferences.setChannelEnabled(key, newState);
                    updateToggleBadge(badge, newState);
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).reloadChannels();
                    }
                });

                container.addView(item);
            }
        }

        v.findViewById(R.id.btn_channels_close).setOnClickListener(view -> channelsDialog.dismiss());
        setupChildDialogNavigation(dialog, channelsDialog);
        channelsDialog.show();
    }

    /**
     * On shows the on text in cyan on the pill drawable; off shows the off text in grey on the
     * other badge drawable.
     */
    private void updateToggleBadge(TextView badge, boolean isOn) {
        if (isOn) {
            badge.setText(context.getString(R.string.badge_on));
            badge.setTextColor(Color.parseColor("#00E5FF")); // Cyan
            badge.setBackgroundResource(R.drawable.badge_pill);
        } else {
            badge.setText(context.getString(R.string.badge_off));
            badge.setTextColor(Color.parseColor("#607080")); // Gray
            badge.setBackgroundResource(R.drawable.badge_cert);
        }
    }

    /**
     * Hien thi menu doi hinh nen.
     */
    public void showChangeWallpaperDialog(AlertDialog dialog) {
        // Wallpaper menu opened as a child of the settings dialog; its own dismiss listener brings
        // the settings dialog back, and the built-in and local pickers receive this menu as their
        // parent.
        AlertDialog wpDialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_change_wallpaper, null);
        wpDialog.setView(v);
        if (wpDialog.getWindow() != null) wpDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        v.findViewById(R.id.btn_wp_tmdb).setOnClickListener(view -> {
            wpDialog.dismiss();
            // The custom path is set to an empty string first, so the preference no longer names a
            // built-in or file wallpaper.
            preferences.setCustomWallpaperPath("");
            if (context instanceof MainActivity) {
                ((MainActivity) context).switchToTmdbMode();
            }
            Toast.makeText(context, context.getString(R.string.toast_tmdb_wp_enabled), Toast.LENGTH_SHORT).show();
        });

        View btnBuiltin = v.findViewById(R.id.btn_wp_builtin);
        if (btnBuiltin != null) {
            btnBuiltin.setOnClickListener(view -> showBuiltinWallpaperDialog(wpDialog));
        }

        v.findViewById(R.id.btn_wp_local).setOnClickListener(view -> {
            // The local picker hides this menu rather than closing it, so cancelling the picker
            // brings the menu back.
            showLocalWallpaperPickerDialog(wpDialog);
        });

        v.findViewById(R.id.btn_wp_next).setOnClickListener(view -> {
            // Dismissing first runs this menu's listener, which shows the settings dialog again,
            // before the rotation is requested.
            wpDialog.dismiss();
            if (context instanceof MainActivity) {
                ((MainActivity) context).rotateTmdbWallpaperNow();
            }
            Toast.makeText(context, context.getString(R.string.toast_switching_wallpaper), Toast.LENGTH_SHORT).show();
        });

        v.findViewById(R.id.btn_wp_close).setOnClickListener(view -> wpDialog.dismiss());
        setupChildDialogNavigation(dialog, wpDialog);
        wpDialog.show();
    }

    public void showBuiltinWallpaperDialog(AlertDialog dialog) {
        AlertDialog wpDialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_builtin_wallpapers, null);
        wpDialog.setView(v);
        if (wpDialog.getWindow() != null) wpDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // wpResIds, wpKeys, cardIds, imgIds and badgeIds are index-aligned: entry i of each
        // describes the same wallpaper, and the loop below assumes exactly six of each.
        final int[] wpResIds = {
                R.drawable.hwallpaper001,
                R.drawable.hwallpaper002,
                R.drawable.hwallpaper003,
                R.drawable.hwallpaper004,
                R.drawable.hwallpaper005,
                R.drawable.hwallpaper006
        };
        final String[] wpKeys = {
                "hwallpaper001",
                "hwallpaper002",
                "hwallpaper003",
                "hwallpaper004",
                "hwallpaper005",
                "hwallpaper006"
        };

        // Built-in choices are stored as "builtin:" plus the key, for example
        // "builtin:hwallpaper003", in the same preference that holds a file path, so an equality
        // check finds the active card.
        String currentSelected = preferences.getCustomWallpaperPath();

        int[] cardIds = {
                R.id.card_wp_1, R.id.card_wp_2, R.id.card_wp_3,
                R.id.card_wp_4, R.id.card_wp_5, R.id.card_wp_6
        };
        int[] imgIds = {
                R.id.img_wp_1, R.id.img_wp_2, R.id.img_wp_3,
                R.id.img_wp_4, R.id.img_wp_5, R.id.img_wp_6
        };
        int[] badgeIds = {
                R.id.badge_active_1, R.id.badge_active_2, R.id.badge_active_3,
                R.id.badge_active_4, R.id.badge_active_5, R.id.badge_active_6
        };

        // One pass per wallpaper card, with the preference key built per card.
        for (int i = 0; i < 6; i++) {
            final int resId = wpResIds[i];
            final String resKey = "builtin:" + wpKeys[i];

            View card = v.findViewById(cardIds[i]);
            ImageView img = v.findViewById(imgIds[i]);
            TextView badge = v.findViewById(badgeIds[i]);

            // Each preview is decoded at 240 by 135 and center-cropped.
            Glide.with(context)
                    .load(resId)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(240, 135)
                    .centerCrop()
                    .into(img);

            // Highlight card dang duoc chon
            if (resKey.equals(currentSelected)) {
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }

            // Focused cards grow to 105% over 150 ms and return to full size when focus leaves.
            card.setOnFocusChangeListener((viewCard, hasFocus) -> {
                if (hasFocus) {
                    viewCard.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start();
                } else {
                    viewCard.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                }
            });

            card.setOnClickListener(view -> {
                preferences.setCustomWallpaperPath(resKey);
                if (context instanceof MainActivity) {
                    ((MainActivity) context).applyCustomWallpaper(resKey);
                }
                Toast.makeText(context, context.getString(R.string.toast_applied_wallpaper), Toast.LENGTH_SHORT).show();
                // The listener is removed so closing this picker does not bring the wallpaper menu
                // back; dismissing that menu then runs its own listener, which shows the settings
                // dialog again, so the user lands there.
                wpDialog.setOnDismissListener(null);
                if (dialog != null) dialog.dismiss();
                wpDialog.dismiss();
            });
        }

        v.findViewById(R.id.btn_builtin_close).setOnClickListener(view -> wpDialog.dismiss());
        setupChildDialogNavigation(dialog, wpDialog);
        wpDialog.show();
    }

    // ---- Quản lý Thời Gian Tự Kích Chế Độ Chờ (Screensaver Timeout) ----

    private String getScreensaverButtonLabel(int minutes) {
        // Zero or negative means off; a value such as 10 is formatted into the minutes label,
        // which is then placed inside the button text.
        String label;
        if (minutes <= 0) {
            label = context.getString(R.string.screensaver_label_off);
        } else {
            label = String.format(context.getString(R.string.screensaver_label_mins), minutes);
        }
        return String.format(context.getString(R.string.btn_screensaver_settings), label);
    }

    private void showScreensaverTimeoutDialog(AlertDialog dialog) {
        AlertDialog ssDialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_screensaver_settings, null);
        ssDialog.setView(v);
        if (ssDialog.getWindow() != null) {
            ssDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // values and btnIds are index-aligned; 0 is the off entry, which the label and toast code
        // treat as disabled.
        final int[] values = {1, 3, 5, 10, 15, 0};
        final int[] btnIds = {
                R.id.btn_timeout_1,
                R.id.btn_timeout_3,
                R.id.btn_timeout_5,
                R.id.btn_timeout_10,
                R.id.btn_timeout_15,
                R.id.btn_timeout_off
        };

        for (int i = 0; i < btnIds.length; i++) {
            final int mins = values[i];
            View btn = v.findViewById(btnIds[i]);
            if (btn != null) {
                btn.setOnClickListener(view -> {
                    // Luu tuy chon moi
                    preferences.setScreensaverTimeoutMinutes(mins);
                    
                    // Dat lai boi dem cho Screensaver ngay lap tuc
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).resetScreensaverIdleTimer();
                    }

                    // Cap nhat nhanh len dialog cha
                    if (dialog != null) {
                        // The parent is hidden but still holds its views, so the settings button
                        // text can be updated before it reappears; a null lookup, when the parent
                        // has no such button, is skipped.
                        TextView btnParent = dialog.findViewById(R.id.btn_screensaver_settings);
                        if (btnParent != null) {
                            btnParent.setText(getScreensaverButtonLabel(mins));
                        }
                    }

                    // Dismissing shows the parent again through the listener from
                    // setupChildDialogNavigation.
                    ssDialog.dismiss();
                    
                    if (mins <= 0) {
                        Toast.makeText(context, context.getString(R.string.toast_screensaver_off), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, String.format(context.getString(R.string.toast_screensaver_set), mins), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        v.findViewById(R.id.btn_timeout_close).setOnClickListener(view -> ssDialog.dismiss());
        setupChildDialogNavigation(dialog, ssDialog);
        ssDialog.show();
    }

    // ---- Quản lý ngôn ngữ ứng dụng ----

    public void showLanguageSelectionDialog(AlertDialog dialog) {
        AlertDialog langDialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_language_settings, null);
        langDialog.setView(v);
        if (langDialog.getWindow() != null) {
            langDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        LinearLayout container = v.findViewById(R.id.languages_list_container);
        String currentLang = preferences.getLanguage();

        // The row of the current language, if any, is remembered to receive focus after the dialog
        // shows.
        View firstFocusedView = null;

        for (LanguageManager.LanguageItem item : LanguageManager.SUPPORTED_LANGUAGES) {
            View row = LayoutInflater.from(context).inflate(R.layout.item_language, container, false);

            TextView flagText = row.findViewById(R.id.lang_flag);
            TextView nativeNameText = row.findViewById(R.id.lang_native_name);
            TextView engNameText = row.findViewById(R.id.lang_english_name);
            TextView checkText = row.findViewById(R.id.lang_check);

            flagText.setText(item.flagEmoji);
            nativeNameText.setText(item.nativeName);
            engNameText.setText(item.englishName);

            // Language codes are compared ignoring case; the match gets the check mark and cyan
            // name.
            if (item.code.equalsIgnoreCase(currentLang)) {
                checkText.setVisibility(View.VISIBLE);
                nativeNameText.setTextColor(Color.parseColor("#00E5FF"));
                firstFocusedView = row;
            } else {
                checkText.setVisibility(View.GONE);
                nativeNameText.setTextColor(Color.WHITE);
            }

            row.setOnClickListener(view -> {
                preferences.setLanguage(item.code);
                // After applying the locale, the toast text comes from a context wrapped in the
                // new language, so the message already appears in that language with its native
                // name filled in.
                LocaleHelper.applyLocale(context, item.code);
                // Lay chuoi thong bao theo ngon ngu vua chon
                Context localizedContext = LocaleHelper.wrap(context, item.code);
                String msg = localizedContext.getString(R.string.toast_language_changed);
                Toast.makeText(context, String.format(msg, item.nativeName), Toast.LENGTH_SHORT).show();

                // Both dialogs are closed before onLanguageChanged or recreate runs. The listener
                // is cleared first, so that closing this one does not show the parent again; the
                // parent is hidden, so it is dismissed without asking isShowing().
                langDialog.setOnDismissListener(null);
                if (dialog != null) {
                    dialog.dismiss();
                }
                langDialog.dismiss();

                // MainActivity handles the change itself; any other activity is recreated so its
                // resources reload in the new locale.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).onLanguageChanged(item.code);
                } else if (context instanceof Activity) {
                    ((Activity) context).recreate();
                }
            });

            container.addView(row);
        }

        v.findViewById(R.id.btn_language_close).setOnClickListener(view -> langDialog.dismiss());
        setupChildDialogNavigation(dialog, langDialog);
        langDialog.show();

        // Focus is requested in a post so it runs after show has laid the rows out;
        // requestFocusFromTouch also moves focus when the device is in touch mode.
        if (firstFocusedView != null) {
            final View focusTarget = firstFocusedView;
            firstFocusedView.post(() -> {
                focusTarget.requestFocus();
                focusTarget.requestFocusFromTouch();
            });
        }
    }

    /**
     * Same scan and row layout as the banner picker, but a pick sets the launcher wallpaper
     * instead of a card banner. Sizes here are raw pixel values: a 96 by 54 thumbnail decoded at
     * 192 by 108.
     */
    private void showLocalWallpaperPickerDialog(AlertDialog dialog) {
        AlertDialog pickerDialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_local_images, null);
        pickerDialog.setView(v);
        if (pickerDialog.getWindow() != null) pickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout container = v.findViewById(R.id.images_list_container);
        TextView emptyText = v.findViewById(R.id.no_images_text);

        List<File> localImages = scanLocalImages();

        if (localImages.isEmpty()) {
            emptyText.setText(R.string.empty_local_images);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            for (final File file : localImages) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                row.setBackground(ContextCompat.getDrawable(context, R.drawable.menu_item_selector));
                row.setFocusable(true);
                row.setClickable(true);
                row.setPadding(12, 10, 12, 10);
                row.setGravity(Gravity.CENTER_VERTICAL);

                LinearLayout.LayoutParams rowLp = (LinearLayout.LayoutParams) row.getLayoutParams();
                rowLp.setMargins(0, 4, 0, 4);
                row.setLayoutParams(rowLp);

                // Thumbnail
                ImageView thumb = new ImageView(context);
                thumb.setLayoutParams(new LinearLayout.LayoutParams(96, 54));
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);

                Glide.with(context)
                        .load(file)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .override(192, 108)
                        .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(8)))
                        .into(thumb);
                row.addView(thumb);

                // Thong tin
                LinearLayout textCol = new LinearLayout(context);
                textCol.setOrientation(LinearLayout.VERTICAL);
                textCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                textCol.setPadding(16, 0, 8, 0);

                TextView name = new TextView(context);
                name.setText(file.getName());
                name.setTextColor(Color.WHITE);
                name.setTextSize(13.5f);
                name.setTypeface(null, android.graphics.Typeface.BOLD);
                textCol.addView(name);

                // Integer division truncates: a 1,500,000-byte file shows as 1464 KB, and anything
                // under 1024 bytes shows as 0 KB.
                long sizeKb = file.length() / 1024;

                TextView path = new TextView(context);
                path.setText(file.getParent() + " • " + sizeKb + " KB");
                path.setTextColor(Color.parseColor("#8090A0"));
                path.setTextSize(11);
                textCol.addView(path);

                row.addView(textCol);

                row.setOnClickListener(view -> {
                    // The absolute path is stored as the wallpaper preference and applied at once
                    // in MainActivity.
                    preferences.setCustomWallpaperPath(file.getAbsolutePath());
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).applyCustomWallpaper(file.getAbsolutePath());
                    }
                    // Đóng cả dialog cha lẫn dialog chọn ảnh
                    pickerDialog.setOnDismissListener(null);
                    // Dismissing the wallpaper menu runs its own listener, which shows the
                    // settings dialog again, so built-in and local picks end in the same place.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    pickerDialog.dismiss();
                    Toast.makeText(context, String.format(context.getString(R.string.toast_applied_image), file.getName()), Toast.LENGTH_SHORT).show();
                });

                container.addView(row);
            }
        }

        v.findViewById(R.id.btn_images_close).setOnClickListener(view -> pickerDialog.dismiss());
        setupChildDialogNavigation(dialog, pickerDialog);
        pickerDialog.show();
    }

    // ---- Quản lý tùy chỉnh cấp số cột ứng dụng & kênh ----

    /**
     * Ap kich thuoc va margin cua card theo so cot ung dung hien tai
     * (5 cot, 6 cot, mac dinh 4 cot).
     */
    private void applyDimensions(View view) {
        // Card size per column count: 4 gives 208 by 122 dp with 8 dp margins, 5 gives 163 by 98
        // dp with 8 dp margins, 6 gives 137 by 82 dp with 6 dp margins; any other value, or null
        // preferences, uses the 4-column size.
        int spanW, spanH, marginStartDp, marginEndDp;
        int appColumns = preferences != null ? preferences.getAppColumns() : 4;
        if (appColumns == 5) {
            spanW = 163;
            spanH = 98;
            marginStartDp = 8;
            marginEndDp = 8;
        } else if (appColumns == 6) {
            spanW = 137;
            marginStartDp = 6;
            marginEndDp = 6;
            spanH = 82;
        } else {
            spanW = 208;
            spanH = 122;
            marginStartDp = 8;
            marginEndDp = 8;
        }

        float density = context.getResources().getDisplayMetrics().density;
        // Each dp value is scaled by density and truncated; with 5 columns at density 1.5 the card
        // is 244 by 147 px, since 163 × 1.5 = 244.5.
        int desiredWidth = (int) (spanW * density);
        int desiredHeight = (int) (spanH * density);
        int desiredMarginStart = (int) (marginStartDp * density);
        int desiredMarginEnd = (int) (marginEndDp * density);

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // RecyclerView item params extend MarginLayoutParams, so the cast holds. Params are only
        // written when a value differs, so binds with an unchanged column count request no extra
        // layout; a view without params is left alone.
        if (lp != null && (lp.width != desiredWidth || lp.height != desiredHeight
                || lp.getMarginStart() != desiredMarginStart || lp.getMarginEnd() != desiredMarginEnd)) {
            lp.width = desiredWidth;
            lp.height = desiredHeight;
            lp.setMarginStart(desiredMarginStart);
            lp.setMarginEnd(desiredMarginEnd);
            view.setLayoutParams(lp);
        }
    }

    public void showManageIconsDialog(AlertDialog dialog) {
        AlertDialog iconsOptionsDialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_manage_icons, null);
        iconsOptionsDialog.setView(v);
        if (iconsOptionsDialog.getWindow() != null) iconsOptionsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView btnAppColumns = v.findViewById(R.id.btn_app_columns_option);
        TextView btnChannelColumns = v.findViewById(R.id.btn_channel_columns_option);

        // One runnable rewrites both labels from preferences; it runs now and is handed to both
        // column dialogs so the labels change as soon as a value is picked. Null preferences show
        // 4 app columns and 6 channel columns.
        Runnable refreshLabels = () -> {
            int appCols = preferences != null ? preferences.getAppColumns() : 4;
            int chanCols = preferences != null ? preferences.getChannelColumns() : 6;
            if (btnAppColumns != null) btnAppColumns.setText(String.format(context.getString(R.string.btn_app_columns), appCols));
            if (btnChannelColumns != null) btnChannelColumns.setText(String.format(context.getString(R.string.btn_channel_columns), chanCols));
        };
        refreshLabels.run();

        if (btnAppColumns != null) {
            btnAppColumns.setOnClickListener(view -> showAppColumnsDialog(iconsOptionsDialog, refreshLabels));
        }

        if (btnChannelColumns != null) {
            btnChannelColumns.setOnClickListener(view -> showChannelColumnsDialog(iconsOptionsDialog, refreshLabels));
        }

        v.findViewById(R.id.btn_icons_dialog_close).setOnClickListener(view -> iconsOptionsDialog.dismiss());
        setupChildDialogNavigation(dialog, iconsOptionsDialog);
        iconsOptionsDialog.show();
    }

    private void showAppColumnsDialog(AlertDialog dialog, Runnable refreshLabels) {
        String[] options = {
                context.getString(R.string.app_columns_opt_4),
                context.getString(R.string.app_columns_opt_5),
                context.getString(R.string.app_columns_opt_6)
        };
        int[] values = {4, 5, 6};
        // The checked option follows the stored value: 5 selects index 1, and an unknown value
        // leaves index 0, the 4-column option, checked.
        int current = preferences != null ? preferences.getAppColumns() : 4;

        int selectedIdx = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) {
                selectedIdx = i;
                break;
            }
        }

        AlertDialog optionsDialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dialog_app_columns_title))
                .setSingleChoiceItems(options, selectedIdx, (d, which) -> {
                    // notifyDataSetChanged makes every bound card rerun applyDimensions with the
                    // new count; MainActivity then recomputes the row height to fit the new card
                    // height.
                    preferences.setAppColumns(values[which]);
                    // notifyDataSetChanged() se goi lai onBindViewHolder -> applyDimensions
                    notifyDataSetChanged();
                    
                    // Cap nhat lai chieu cao RecyclerView ung dung
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).updateAppRecyclerHeight();
                    }
                    if (refreshLabels != null) {
                        refreshLabels.run();
                    }
                    String toastMsg = String.format(context.getString(R.string.toast_set_app_columns), values[which]);
                    Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
                    // Dismissing returns to the icons dialog through the listener from
                    // setupChildDialogNavigation; the close button goes back the same way without
                    // a change.
                    d.dismiss();
                })
                .setNegativeButton(context.getString(R.string.btn_close), null)
                .create();
        setupChildDialogNavigation(dialog, optionsDialog);
        optionsDialog.show();
    }

    private void showChannelColumnsDialog(AlertDialog dialog, Runnable refreshLabels) {
        String[] options = {
                context.getString(R.string.channel_columns_opt_4),
                context.getString(R.string.channel_columns_opt_5),
                context.getString(R.string.channel_columns_opt_6)
        };
        int[] values = {4, 5, 6};
        int current = preferences != null ? preferences.getChannelColumns() : 6;

        // The fallback index here is 2, the 6-column option, matching the default of 6 used when
        // preferences are null.
        int selectedIdx = 2;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) {
                selectedIdx = i;
                break;
            }
        }

        AlertDialog optionsDialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dialog_channel_columns_title))
                .setSingleChoiceItems(options, selectedIdx, (d, which) -> {
                    // Only the channel reload in MainActivity applies the new count; the app row
                    // is not rebound.
                    preferences.setChannelColumns(values[which]);
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).reloadChannels();
                    }
                    if (refreshLabels != null) {
                        refreshLabels.run();
                    }
                    String toastMsg = String.format(context.getString(R.string.toast_set_channel_columns), values[which]);
                    Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
                    d.dismiss();
                })
                .setNegativeButton(context.getString(R.string.btn_close), null)
                .create();
        setupChildDialogNavigation(dialog, optionsDialog);
        optionsDialog.show();
    }

    /**
     * Holds the views of one card, looked up once per inflated item and reused across binds.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        final androidx.cardview.widget.CardView cardInner;
        final ImageView banner;
        final ImageView icon;
        final TextView fallbackLabel;
        final LinearLayout fallbackContainer;
        final TextView moveBadge;

        AppViewHolder(View itemView, int cornerRadiusPx) {
            super(itemView);
            cardInner = itemView.findViewById(R.id.card_inner);
            banner = itemView.findViewById(R.id.app_banner);
            icon = itemView.findViewById(R.id.app_icon);
            fallbackLabel = itemView.findViewById(R.id.app_fallback_label);
            fallbackContainer = itemView.findViewById(R.id.app_icon_fallback);
            moveBadge = itemView.findViewById(R.id.move_mode_badge);

            // The outline is computed from the view's current width and height on each call, so it
            // follows the size changes applyDimensions makes; clipping both the card and the
            // banner to it rounds them with the same radius as the Glide transform.
            android.view.ViewOutlineProvider roundedOutline = new android.view.ViewOutlineProvider() {
                @Override
                public void getOutline(android.view.View view, android.graphics.Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadiusPx);
                }
            };
            cardInner.setOutlineProvider(roundedOutline);
            cardInner.setClipToOutline(true);
            banner.setOutlineProvider(roundedOutline);
            banner.setClipToOutline(true);
        }
    }
}
