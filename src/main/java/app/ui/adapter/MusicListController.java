package app.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.page.MusicPage;

import java.util.ArrayList;
import java.util.List;

import app.model.AppState;
import app.model.SelectionItem;
import ui.MessageDialog;

/**
 * Splits musicList into two containers, enabled (selected == 1) and disabled. A click flips an
 * entry's flag in both musicList and AppState.musicConfig.events.musicList. Both lists must keep
 * the same order, because the index found in one is used on the other.
 */
public class MusicListController {

  private String logTag = "AdapterMusic";

  private Boolean debugLog = false;

  private LayoutInflater mInflater;

  private MusicPage page;

  // The number of the items in musicList that are currently selected
  private int selectedCount;

  private List<SelectionItem> musicList;

  private LinearLayout enabledContainer;

  private LinearLayout disabledContainer;

  // An ArrayList of the music items that are currently enabled
  private ArrayList<SelectionItem> enabledItems;

  // An ArrayList of the music items that are currently disabled
  private ArrayList<SelectionItem> disabledItems;

  /**
   * Toggles the selection of a music item when its row is clicked.
   */
  private class MusicItemClickListener implements View.OnClickListener {

    // index of the item in the enabled or the disabled list
    int index;

    /**
     * Looked up from index when the row is clicked. The index stays valid because every change
     * rebuilds the lists and the rows together.
     */
    SelectionItem item;

    // true if item is currently enabled, false if disabled
    boolean enabled;

    /**
     * @param enabled true if item is currently enabled, false if disabled
     * @param index index of the item in the enabled or the disabled list
     */
    MusicItemClickListener(boolean enabled, int index) {
      this.index = index;
      this.enabled = enabled;
    }

    private void showLimitToast() {
      MessageDialog mMessageDialog =
          new MessageDialog(
              page.getContext(),
              page.getResources()
                  .getString(R.string.ic_music_up_limit));
      mMessageDialog.show();
    }

    @Override
    public void onClick(View v) {
      // Stays -1 when no musicList entry has the item's id. Nothing is then changed and the rows
      // are not rebuilt.
      int listPosition = -1;
      if (enabled) {
        item = enabledItems.get(index);
      } else {
        item = disabledItems.get(index);
      }

      for (int x = 0; x < musicList.size(); x++) {
        // The first entry with the same id is the one changed.
        if (musicList.get(x).index == item.index) {
          listPosition = x;
          if (enabled) {
            AppState.musicConfig.events.musicList.get(x).enabled = 0; // disable item
            musicList.get(x).enabled = 0;
            selectedCount = selectedCount - 1;
          } else {
            AppState.musicConfig.events.musicList.get(x).enabled = 1; // enable item
            musicList.get(x).enabled = 1;
            selectedCount = selectedCount + 1;
          }
          break;
        }
      }
      if (listPosition == -1) {
        return;
      }
      if (debugLog) {
        Log.e(
            logTag,
            "musicList change:"
                + listPosition
                + " is click and already selected counts="
                + selectedCount);
        Log.e(
            logTag,
            "Index = "
                + AppState.musicConfig.events.musicList.get(listPosition).index
                + ",enslect = " + AppState.musicConfig.events.musicList.get(listPosition).enabled);
      }

      // Enabling is capped at 50. If a click makes 51, the entry just enabled is turned back off
      // in both lists, the count returns to 50 and the limit dialog is shown. Disabling never
      // trips this, because the entry is then 0.
      if ((selectedCount > 50)
          && (isEnabled(musicList.get(listPosition).enabled))) {
        AppState.musicConfig.events.musicList.get(listPosition).enabled = 0; // disable item
        musicList.get(listPosition).enabled = 0;
        selectedCount = 50;
        // The dialog is shown on a later pass of the page's message queue, after this click has
        // returned.
        page.post(
            new Runnable() {
              @Override
              public void run() {
                showLimitToast();
              }
            });
        return;
      }
      refresh();
    }
  }

  public MusicListController(
      MusicPage page,
      LinearLayout enabledContainer,
      LinearLayout disabledContainer,
      List<SelectionItem> musicList) {

    this.page = page;
    this.musicList = musicList;
    this.enabledContainer = enabledContainer;
    this.disabledContainer = disabledContainer;
    this.mInflater = ((LayoutInflater) page.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

    // The lists must exist before rebuildViews reads them.
    buildLists();
    rebuildViews();
  }

  public boolean isEnabled(int enabled) {
    return enabled == 1;
  }

  public void refresh() {
    this.buildLists();
    this.rebuildViews();
  }

  public void buildLists() {
    // With no musicList, the lists and the count keep their previous contents.
    if (musicList == null) {
      return;
    }
    if (enabledItems != null) {
      enabledItems.clear();
    } else {
      enabledItems = new ArrayList<SelectionItem>();
    }
    if (disabledItems != null) {
      disabledItems.clear();
    } else {
      disabledItems = new ArrayList<SelectionItem>();
    }
    // The count is rebuilt from the flags, so it replaces the value the click handler adjusted.
    selectedCount = 0;
    for (int i = 0; i < musicList.size(); i++) {
      // Entries with an empty name or path appear in neither container and are not counted.
      if ((musicList.get(i).name.length() <= 0) || (musicList.get(i).path.length() <= 0)) {
        continue;
      }
      if (isEnabled(musicList.get(i).enabled)) {
        enabledItems.add(musicList.get(i));
        selectedCount += 1;
      } else {
        disabledItems.add(musicList.get(i));
      }
    }
  }

  public void rebuildViews() {
    // All rows are inflated anew, so each listener's index matches the lists just built.
    this.enabledContainer.removeAllViews();
    this.disabledContainer.removeAllViews();

    LinearLayout item;
    TextView txt;
    for (int i = 0; i < enabledItems.size(); i++) {
      item = (LinearLayout) mInflater.inflate(R.layout.ic_custom_list_item, null);
      item.findViewById(R.id.spinner_more).setVisibility(View.GONE);
      txt = (TextView) item.findViewById(R.id.txt_music);
      txt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      txt.setText(enabledItems.get(i).name);
      item.setOnClickListener(new MusicItemClickListener(true, i));
      this.enabledContainer.addView(item);
    }

    for (int i = 0; i < disabledItems.size(); i++) {
      item = (LinearLayout) mInflater.inflate(R.layout.ic_custom_list_item, null);
      item.findViewById(R.id.spinner_more).setVisibility(View.GONE);
      txt = (TextView) item.findViewById(R.id.txt_music);
      txt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      txt.setText(disabledItems.get(i).name);
      item.setOnClickListener(new MusicItemClickListener(false, i));
      this.disabledContainer.addView(item);
    }
  }
}
