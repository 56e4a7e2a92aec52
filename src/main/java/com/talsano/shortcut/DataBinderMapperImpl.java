/*
 * Maps Android layout resource ids and layout tags to data-binding classes for the 28 layouts
 * listed here. INTERNAL_LAYOUT_ID_LOOKUP turns an R.layout id into a local id from 1 to 28.
 * getDataBinder switches on that local id, checks the root view's tag and builds the matching
 * binding. InnerLayoutIdLookup maps the other way, from a tag string back to the R.layout id, and
 * BrIdNames names binding variable ids. collectDependencies returns the further mapper of the base
 * adapters library to consult.
 */
package com.talsano.shortcut;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.talsano.shortcut.databinding.ActivityGemsCenterBindingImpl;
import com.talsano.shortcut.databinding.EmptyHintBindingImpl;
import com.talsano.shortcut.databinding.IncludeGemsEntryBindingImpl;
import com.talsano.shortcut.databinding.ItemAddPhotoBindingImpl;
import com.talsano.shortcut.databinding.ItemAppListBindingImpl;
import com.talsano.shortcut.databinding.ItemChangeIconBindingImpl;
import com.talsano.shortcut.databinding.ItemCustomIconBindingImpl;
import com.talsano.shortcut.databinding.ItemFaqContentBindingImpl;
import com.talsano.shortcut.databinding.ItemFaqTitleBindingImpl;
import com.talsano.shortcut.databinding.ItemFontBindingImpl;
import com.talsano.shortcut.databinding.ItemFontColorBindingImpl;
import com.talsano.shortcut.databinding.ItemGalleryBindingImpl;
import com.talsano.shortcut.databinding.ItemHomeThemesBindingImpl;
import com.talsano.shortcut.databinding.ItemHomeWidgetsListBindingImpl;
import com.talsano.shortcut.databinding.ItemIconsBindingImpl;
import com.talsano.shortcut.databinding.ItemPhotoFrameBindingImpl;
import com.talsano.shortcut.databinding.ItemPickPhotoBindingImpl;
import com.talsano.shortcut.databinding.ItemScrollThemesBindingImpl;
import com.talsano.shortcut.databinding.ItemSettingsBindingImpl;
import com.talsano.shortcut.databinding.ItemSettingsTitleBindingImpl;
import com.talsano.shortcut.databinding.ItemTextLocationBindingImpl;
import com.talsano.shortcut.databinding.ItemVipBindingImpl;
import com.talsano.shortcut.databinding.ItemWallpaperLibraryBindingImpl;
import com.talsano.shortcut.databinding.LayoutCommonTitleBindingImpl;
import com.talsano.shortcut.databinding.LayoutDetailTitleBindingImpl;
import com.talsano.shortcut.databinding.LayoutGemsUnlockBindingImpl;
import com.talsano.shortcut.databinding.LayoutGemsUnlockBottomAdBindingImpl;
import com.talsano.shortcut.databinding.LayoutLoadingBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 and run without gaps to 28. Value 0 is left free because
   * SparseIntArray.get returns 0 for a key it does not hold, and getDataBinder reads 0 as a layout
   * this class does not map.
   */
  private static final int LAYOUT_ACTIVITYGEMSCENTER = 1;

  private static final int LAYOUT_EMPTYHINT = 2;

  private static final int LAYOUT_INCLUDEGEMSENTRY = 3;

  private static final int LAYOUT_ITEMADDPHOTO = 4;

  private static final int LAYOUT_ITEMAPPLIST = 5;

  private static final int LAYOUT_ITEMCHANGEICON = 6;

  private static final int LAYOUT_ITEMCUSTOMICON = 7;

  private static final int LAYOUT_ITEMFAQCONTENT = 8;

  private static final int LAYOUT_ITEMFAQTITLE = 9;

  /**
   * Example: R.layout.item_font maps to 10 here, so getDataBinder reaches the LAYOUT_ITEMFONT case
   * and expects the tag "layout/item_font_0".
   */
  private static final int LAYOUT_ITEMFONT = 10;

  private static final int LAYOUT_ITEMFONTCOLOR = 11;

  private static final int LAYOUT_ITEMGALLERY = 12;

  private static final int LAYOUT_ITEMHOMETHEMES = 13;

  private static final int LAYOUT_ITEMHOMEWIDGETSLIST = 14;

  private static final int LAYOUT_ITEMICONS = 15;

  private static final int LAYOUT_ITEMPHOTOFRAME = 16;

  private static final int LAYOUT_ITEMPICKPHOTO = 17;

  private static final int LAYOUT_ITEMSCROLLTHEMES = 18;

  private static final int LAYOUT_ITEMSETTINGS = 19;

  private static final int LAYOUT_ITEMSETTINGSTITLE = 20;

  private static final int LAYOUT_ITEMTEXTLOCATION = 21;

  private static final int LAYOUT_ITEMVIP = 22;

  private static final int LAYOUT_ITEMWALLPAPERLIBRARY = 23;

  private static final int LAYOUT_LAYOUTCOMMONTITLE = 24;

  private static final int LAYOUT_LAYOUTDETAILTITLE = 25;

  private static final int LAYOUT_LAYOUTGEMSUNLOCK = 26;

  private static final int LAYOUT_LAYOUTGEMSUNLOCKBOTTOMAD = 27;

  /**
   * 28 is the highest local id and equals the number of layouts, matching the capacity given to
   * INTERNAL_LAYOUT_ID_LOOKUP and to InnerLayoutIdLookup.sKeys.
   */
  private static final int LAYOUT_LAYOUTLOADING = 28;

  /**
   * Keyed by R.layout id and valued by the local LAYOUT_ constant. It is filled once in the static
   * block below, before any method of the class can run, and is only read afterwards.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(28);

  static {
    // Each of the 28 entries pairs one R.layout id with its local constant. A layout added here
    // also needs a case in getDataBinder, or binding it falls through to null. It also needs a tag
    // entry in InnerLayoutIdLookup, or getLayoutId returns 0 for its tag.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.activity_gems_center, LAYOUT_ACTIVITYGEMSCENTER);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.empty_hint, LAYOUT_EMPTYHINT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.include_gems_entry, LAYOUT_INCLUDEGEMSENTRY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_add_photo, LAYOUT_ITEMADDPHOTO);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_app_list, LAYOUT_ITEMAPPLIST);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_change_icon, LAYOUT_ITEMCHANGEICON);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_custom_icon, LAYOUT_ITEMCUSTOMICON);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_faq_content, LAYOUT_ITEMFAQCONTENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_faq_title, LAYOUT_ITEMFAQTITLE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_font, LAYOUT_ITEMFONT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_font_color, LAYOUT_ITEMFONTCOLOR);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_gallery, LAYOUT_ITEMGALLERY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_home_themes, LAYOUT_ITEMHOMETHEMES);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_home_widgets_list, LAYOUT_ITEMHOMEWIDGETSLIST);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_icons, LAYOUT_ITEMICONS);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_photo_frame, LAYOUT_ITEMPHOTOFRAME);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_pick_photo, LAYOUT_ITEMPICKPHOTO);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_scroll_themes, LAYOUT_ITEMSCROLLTHEMES);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_settings, LAYOUT_ITEMSETTINGS);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_settings_title, LAYOUT_ITEMSETTINGSTITLE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_text_location, LAYOUT_ITEMTEXTLOCATION);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_vip, LAYOUT_ITEMVIP);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.item_wallpaper_library, LAYOUT_ITEMWALLPAPERLIBRARY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.layout_common_title, LAYOUT_LAYOUTCOMMONTITLE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.layout_detail_title, LAYOUT_LAYOUTDETAILTITLE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.layout_gems_unlock, LAYOUT_LAYOUTGEMSUNLOCK);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.layout_gems_unlock_bottom_ad, LAYOUT_LAYOUTGEMSUNLOCKBOTTOMAD);
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.magicwidget.themepack.iconchanger.allfree.R.layout.layout_loading, LAYOUT_LAYOUTLOADING);
  }

  /**
   * Builds the binding for a single root view. The R.layout id is first turned into a local id; an
   * id outside the table gives 0, and the method returns null without touching the view. For a
   * mapped id the view's tag must be present and must equal the exact tag string for that layout,
   * or the method throws. A view carrying another layout's tag therefore cannot be bound with the
   * wrong class.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: any id not put in the static block yields 0, so the branch below is skipped and the
    // final return null is reached.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read once before the switch, so a missing tag fails the same way for every
      // layout, with a plain RuntimeException rather than a layout-specific message.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case compares the tag with equals on a constant string. A tag of another type, or a
      // string with a different suffix such as "_1", fails that test and falls to the
      // IllegalArgumentException of its case.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYGEMSCENTER: {
          if ("layout/activity_gems_center_0".equals(tag)) {
            // The binding takes the component and root view as passed. Nothing is cached here, so
            // each call builds a new binding object.
            return new ActivityGemsCenterBindingImpl(component, view);
          }
          // The message names the layout the id pointed to and the tag actually found, so a view
          // from another layout is easy to spot in the stack trace.
          throw new IllegalArgumentException("The tag for activity_gems_center is invalid. Received: " + tag);
        }
        case  LAYOUT_EMPTYHINT: {
          if ("layout/empty_hint_0".equals(tag)) {
            return new EmptyHintBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for empty_hint is invalid. Received: " + tag);
        }
        case  LAYOUT_INCLUDEGEMSENTRY: {
          if ("layout/include_gems_entry_0".equals(tag)) {
            return new IncludeGemsEntryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for include_gems_entry is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMADDPHOTO: {
          if ("layout/item_add_photo_0".equals(tag)) {
            return new ItemAddPhotoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_add_photo is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMAPPLIST: {
          if ("layout/item_app_list_0".equals(tag)) {
            return new ItemAppListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_app_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCHANGEICON: {
          if ("layout/item_change_icon_0".equals(tag)) {
            return new ItemChangeIconBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_change_icon is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCUSTOMICON: {
          if ("layout/item_custom_icon_0".equals(tag)) {
            return new ItemCustomIconBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_custom_icon is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFAQCONTENT: {
          if ("layout/item_faq_content_0".equals(tag)) {
            return new ItemFaqContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_faq_content is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFAQTITLE: {
          if ("layout/item_faq_title_0".equals(tag)) {
            return new ItemFaqTitleBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_faq_title is invalid. Received: " + tag);
        }
        // Trace for local id 10: tag "layout/item_font_0" returns an ItemFontBindingImpl. Tag
        // "layout/item_font_color_0" fails the equals test and throws, even though it names a
        // layout mapped elsewhere in this table.
        case  LAYOUT_ITEMFONT: {
          if ("layout/item_font_0".equals(tag)) {
            return new ItemFontBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_font is invalid. Received: " + tag);
        }
        // Local id 11 is only next to item_font in value; each case returns or throws on its own,
        // so the order of the cases does not change which one runs.
        case  LAYOUT_ITEMFONTCOLOR: {
          if ("layout/item_font_color_0".equals(tag)) {
            return new ItemFontColorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_font_color is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMGALLERY: {
          if ("layout/item_gallery_0".equals(tag)) {
            return new ItemGalleryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_gallery is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMETHEMES: {
          if ("layout/item_home_themes_0".equals(tag)) {
            return new ItemHomeThemesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_themes is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMEWIDGETSLIST: {
          if ("layout/item_home_widgets_list_0".equals(tag)) {
            return new ItemHomeWidgetsListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_widgets_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMICONS: {
          if ("layout/item_icons_0".equals(tag)) {
            return new ItemIconsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_icons is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPHOTOFRAME: {
          if ("layout/item_photo_frame_0".equals(tag)) {
            return new ItemPhotoFrameBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_photo_frame is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPICKPHOTO: {
          if ("layout/item_pick_photo_0".equals(tag)) {
            return new ItemPickPhotoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pick_photo is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSCROLLTHEMES: {
          if ("layout/item_scroll_themes_0".equals(tag)) {
            return new ItemScrollThemesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_scroll_themes is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSETTINGS: {
          if ("layout/item_settings_0".equals(tag)) {
            return new ItemSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSETTINGSTITLE: {
          if ("layout/item_settings_title_0".equals(tag)) {
            return new ItemSettingsTitleBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_settings_title is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMTEXTLOCATION: {
          if ("layout/item_text_location_0".equals(tag)) {
            return new ItemTextLocationBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_text_location is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVIP: {
          if ("layout/item_vip_0".equals(tag)) {
            return new ItemVipBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_vip is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMWALLPAPERLIBRARY: {
          if ("layout/item_wallpaper_library_0".equals(tag)) {
            return new ItemWallpaperLibraryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_wallpaper_library is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTCOMMONTITLE: {
          if ("layout/layout_common_title_0".equals(tag)) {
            return new LayoutCommonTitleBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_common_title is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTDETAILTITLE: {
          if ("layout/layout_detail_title_0".equals(tag)) {
            return new LayoutDetailTitleBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_detail_title is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTGEMSUNLOCK: {
          if ("layout/layout_gems_unlock_0".equals(tag)) {
            return new LayoutGemsUnlockBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_gems_unlock is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTGEMSUNLOCKBOTTOMAD: {
          if ("layout/layout_gems_unlock_bottom_ad_0".equals(tag)) {
            return new LayoutGemsUnlockBottomAdBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_gems_unlock_bottom_ad is invalid. Received: " + tag);
        }
        // Last case, local id 28. A local id with no case would drop out of the switch and reach
        // the final return null instead of throwing.
        case  LAYOUT_LAYOUTLOADING: {
          if ("layout/layout_loading_0".equals(tag)) {
            return new LayoutLoadingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_loading is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids not in INTERNAL_LAYOUT_ID_LOOKUP, since every mapped id has a
    // case that either returns a binding or throws.
    return null;
  }

  /**
   * Returns one further mapper, for the base adapters library, to consult for layouts and ids this
   * class does not hold. A fresh list and mapper are built on each call.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    // The served BRVAH (3.0.14) has no data-binding layouts, so it ships no mapper to add.
    return result;
  }

  /**
   * Turns a binding variable id into its name. Only id 0 is known, as "_all"; SparseArray.get
   * returns null for any other id, and that null is passed back unchanged.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpBrName = BrIdNames.brNames.get(localId);
    return tmpBrName;
  }

  /**
   * Variant for a layout whose root is spread over several views. A null or empty array gives null
   * at once. For a mapped layout it only checks that the first view carries a tag, and throws if
   * not. There is no switch here, so every path that does not throw returns null, including all 28
   * mapped layouts.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Same lookup as in the single-view variant: 0 means the id is not in the table, and the tag
    // check is skipped.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only views[0] is inspected; tags on the remaining views are not read.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Reverse of the tag check in getDataBinder: given a tag string, returns the R.layout id it
   * belongs to, or 0 when the tag is null or unknown.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Example: "layout/item_vip_0" returns R.layout.item_vip. "layout/item_vip" without the suffix
    // is not a key, so the map gives null and the method returns 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The null test must come before unboxing; returning tmpVal directly would throw a
    // NullPointerException for an unknown tag.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Keeping the map in its own nested class means it is built when InnerLayoutIdLookup is first
   * used, not when DataBinderMapperImpl loads.
   */
  public static final class InnerLayoutIdLookup {
    /**
     * Each key is a tag string that getDataBinder compares against, and each value is the R.layout
     * id that INTERNAL_LAYOUT_ID_LOOKUP maps from. Both tables must therefore list the same 28
     * layouts to stay consistent.
     */
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(28);

    static {
      sKeys.put("layout/activity_gems_center_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.activity_gems_center);
      sKeys.put("layout/empty_hint_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.empty_hint);
      sKeys.put("layout/include_gems_entry_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.include_gems_entry);
      sKeys.put("layout/item_add_photo_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_add_photo);
      sKeys.put("layout/item_app_list_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_app_list);
      sKeys.put("layout/item_change_icon_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_change_icon);
      sKeys.put("layout/item_custom_icon_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_custom_icon);
      sKeys.put("layout/item_faq_content_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_faq_content);
      sKeys.put("layout/item_faq_title_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_faq_title);
      sKeys.put("layout/item_font_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_font);
      sKeys.put("layout/item_font_color_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_font_color);
      sKeys.put("layout/item_gallery_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_gallery);
      sKeys.put("layout/item_home_themes_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_home_themes);
      sKeys.put("layout/item_home_widgets_list_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_home_widgets_list);
      sKeys.put("layout/item_icons_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_icons);
      sKeys.put("layout/item_photo_frame_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_photo_frame);
      sKeys.put("layout/item_pick_photo_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_pick_photo);
      sKeys.put("layout/item_scroll_themes_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_scroll_themes);
      sKeys.put("layout/item_settings_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_settings);
      sKeys.put("layout/item_settings_title_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_settings_title);
      sKeys.put("layout/item_text_location_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_text_location);
      sKeys.put("layout/item_vip_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_vip);
      sKeys.put("layout/item_wallpaper_library_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.item_wallpaper_library);
      sKeys.put("layout/layout_common_title_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.layout_common_title);
      sKeys.put("layout/layout_detail_title_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.layout_detail_title);
      sKeys.put("layout/layout_gems_unlock_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.layout_gems_unlock);
      sKeys.put("layout/layout_gems_unlock_bottom_ad_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.layout_gems_unlock_bottom_ad);
      sKeys.put("layout/layout_loading_0", com.magicwidget.themepack.iconchanger.allfree.R.layout.layout_loading);
    }
  }

  /**
   * Holds binding variable names keyed by id for convertBrIdToString, built on first use of this
   * nested class; its single entry is id 0.
   */
  public static final class BrIdNames {
    public static final SparseArray<String> brNames = new SparseArray<String>(1);

    static {
      brNames.put(0, "_all");
    }
  }
}
