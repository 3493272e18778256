/*
 * Selectable RecyclerView adapter for a settings screen whose rows are SettingsEntry models of
 * several types. For each row, SettingsItem picks a layout from the entry type, SettingsViewHolder
 * looks up just the views that layout holds, and bindViewHolder fills them. Rows with input
 * controls detach the control's listener, apply the stored value and then post a small Runnable
 * (the ListenerBinder classes) that attaches the entry's listener again through the static bind
 * methods. The type switches in the holder constructor, bindViewHolder and getLayoutResId must
 * list the same types, because each throws for any type it lacks.
 */
package com.talrerel.osmose.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrerel.osmose.android.adapter.SettingsAdapter.SettingsItem;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.settings.ButtonLabelEntry;
import com.talrerel.osmose.android.navigation.settings.ButtonsEntry;
import com.talrerel.osmose.android.navigation.settings.DecimalEntry;
import com.talrerel.osmose.android.navigation.settings.SettingsEntry;
import com.talrerel.osmose.android.navigation.settings.SliderEntry;
import com.talrerel.osmose.android.navigation.settings.SpinnerEntry;
import com.talrerel.osmose.android.navigation.settings.SwitchEntry;
import com.talrerel.osmose.android.navigation.settings.TextValueEntry;
import com.talrerel.osmose.android.navigation.settings.TitleEntry;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.holder.BaseViewHolder;
import com.talrerel.osmose.android.util.recycler.item.LayoutItem;
import com.talrerel.osmose.android.util.views.DecimalEditText;
import com.talrerel.osmose.android.util.views.TalrerelButton;
import com.talrerel.osmose.android.util.views.TalrerelTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class SettingsAdapter extends SelectableAdapter<SettingsItem> {

  public SettingsAdapter(final Fragment fragment) {
    super(fragment);
  }

  /**
   * Wraps an entry so that its type decides the row's layout, views and binding.
   */
  public static SettingsItem create(final SettingsEntry settingsItem) {
    return new SettingsItem(settingsItem);
  }

  /**
   * Builds an item from an id alone, passing false as the hidden flag to LayoutItem.
   */
  public static SettingsItem createWithId(final int id) {
    return new SettingsItem(false, id);
  }

  /**
   * Fields stay null unless the layout for the entry type holds that view; bindViewHolder touches
   * only the fields that its own type filled.
   */
  public static final class SettingsViewHolder extends BaseViewHolder {
    private DecimalEditText decimalField;
    private TalrerelButton firstButton;
    private TalrerelButton secondButton;
    private TalrerelButton thirdButton;
    private TalrerelTextView label;
    private SeekBar slider;
    private Spinner spinner;
    private SwitchCompat toggle;
    private TextView valueText;

    /**
     * Child views are looked up once, here, so binding a recycled holder reuses them; an EMPTY row
     * looks up nothing, and unknown types throw.
     */
    public SettingsViewHolder(final View view, final SettingsEntry.Type settingsType,
        final FlexibleAdapter adapter) {
      this(view, adapter);
      switch (settingsType) {
        case TEXT_VALUE:
          label = (TalrerelTextView) view.findViewById(R.id.item_settings_label);
          valueText = (TextView) view.findViewById(R.id.item_settings_text);
          break;
        case BUTTONS:
          firstButton = (TalrerelButton) view.findViewById(R.id.item_settings_button1);
          secondButton = (TalrerelButton) view.findViewById(R.id.item_settings_button2);
          thirdButton = (TalrerelButton) view.findViewById(R.id.item_settings_button3);
          break;
        case SPINNER:
          label = (TalrerelTextView) view.findViewById(R.id.item_settings_label);
          spinner = (Spinner) view.findViewById(R.id.item_settings_spinner);
          break;
        case SWITCH:
          label = (TalrerelTextView) view.findViewById(R.id.item_settings_label);
          toggle = (SwitchCompat) view.findViewById(R.id.item_settings_switch);
          break;
        case SLIDER:
          label = (TalrerelTextView) view.findViewById(R.id.item_settings_label);
          slider = (SeekBar) view.findViewById(R.id.item_settings_slider);
          valueText = (TextView) view.findViewById(R.id.item_settings_text);
          break;
        case BUTTON_WITH_LABEL:
          firstButton = (TalrerelButton) view.findViewById(R.id.item_settings_button1);
          label = (TalrerelTextView) view.findViewById(R.id.item_settings_label);
          break;
        case DECIMAL:
          label = (TalrerelTextView) view.findViewById(R.id.item_settings_label);
          decimalField = (DecimalEditText) view.findViewById(R.id.item_settings_decimal);
          break;
        case TITLE:
          label = (TalrerelTextView) view.findViewById(R.id.item_settings_label);
          break;
        case EMPTY:
          return;
        default:
          throw new IllegalArgumentException("Unsupported settings item type");
      }
    }

    /**
     * Looks up no child views, so every view field stays null.
     */
    public SettingsViewHolder(final View inflate, final FlexibleAdapter adapter) {
      super(inflate, adapter);
    }
  }

  public static final class SettingsItem extends LayoutItem {

    /**
     * Uses the two-argument holder constructor, so no child views are stored in fields on this
     * path.
     */
    @Override protected final FlexibleViewHolder createViewHolder(final FlexibleAdapter adapter, final View view) {
      return new SettingsViewHolder(view, adapter);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void bindViewHolder(
        final FlexibleAdapter adapter,
        final FlexibleViewHolder holder,
        final int position,
        final List payloads) {
      // The holder was built for this same entry type in createViewHolderFromInflater, so the
      // fields used below are filled.
      final SettingsViewHolder h = (SettingsViewHolder) holder;
      switch (((SettingsEntry) item).type) {
        case TEXT_VALUE:
          final TextValueEntry textItem = ((TextValueEntry) item);
          h.label.setText(textItem.label);
          h.valueText.setText(textItem.value);
          break;
        case BUTTONS:
          final ButtonsEntry buttonsItem = ((ButtonsEntry) item);
          // The first button is always shown. The second and third are hidden when their text is
          // null, and their text and listener are cleared so that a recycled row keeps no stale
          // click handler.
          h.firstButton.setText(buttonsItem.firstText);
          h.firstButton.setOnClickListener(buttonsItem.firstListener);
          if (buttonsItem.secondText != null) {
            h.secondButton.setVisibility(View.VISIBLE);
            h.secondButton.setText(buttonsItem.secondText);
            h.secondButton.setOnClickListener(buttonsItem.secondListener);
          } else {
            h.secondButton.setVisibility(View.GONE);
            h.secondButton.setText(null);
            h.secondButton.setOnClickListener(null);
          }
          if (buttonsItem.thirdText != null) {
            h.thirdButton.setVisibility(View.VISIBLE);
            h.thirdButton.setText(buttonsItem.thirdText);
            h.thirdButton.setOnClickListener(buttonsItem.thirdListener);
          } else {
            h.thirdButton.setVisibility(View.GONE);
            h.thirdButton.setText(null);
            h.thirdButton.setOnClickListener(null);
          }
          break;
        case SPINNER:
          final SpinnerEntry spinnerItem = ((SpinnerEntry) item);
          h.label.setText(spinnerItem.label);
          // The listener is removed before the adapter and selection change; the selection is set
          // without animation, and the listener comes back through a posted SpinnerListenerBinder.
          h.spinner.setOnItemSelectedListener(null);
          h.spinner.setAdapter(spinnerItem.adapter);
          h.spinner.setSelection(spinnerItem.selection, false);
          h.spinner.post(SpinnerListenerBinder.create(h, spinnerItem));
          break;
        case SWITCH:
          final SwitchEntry switchItem = ((SwitchEntry) item);
          h.label.setText(switchItem.label);
          // The checked state is applied while no listener is attached, so binding itself is not
          // reported; SwitchListenerBinder attaches the listener again later.
          h.toggle.setOnCheckedChangeListener(null);
          h.toggle.setChecked(switchItem.checked);
          h.toggle.post(SwitchListenerBinder.create(h, switchItem));
          break;
        case SLIDER:
          final SliderEntry sliderItem = ((SliderEntry) item);
          h.label.setText(sliderItem.label);
          h.slider.setOnSeekBarChangeListener(null);
          // Progress counts steps from min. Example: min 0, max 10 and step 0.5 give a max of 20,
          // and value 2.5 gives progress 5; the int casts truncate any partial step.
          h.slider.setMax((int) ((sliderItem.max - sliderItem.min) / sliderItem.step));
          h.slider.setProgress((int) ((sliderItem.value - sliderItem.min) / sliderItem.step));
          // The value is shown rounded half-up to the entry's decimals, with trailing zeros
          // removed: 2.5 with 2 decimals becomes 2.50 and then 2.5, and 3.0 with 1 decimal becomes
          // 3.
          h.valueText.setText(new BigDecimal(sliderItem.value).setScale(sliderItem.decimals, RoundingMode.HALF_UP)
              .stripTrailingZeros()
              .toPlainString());
          h.slider.post(SliderListenerBinder.create(h, sliderItem));
          break;
        case BUTTON_WITH_LABEL:
          final ButtonLabelEntry buttonLabelItem = ((ButtonLabelEntry) item);
          h.firstButton.setText(buttonLabelItem.buttonText);
          h.firstButton.setOnClickListener(buttonLabelItem.listener);
          h.firstButton.setEnabled(buttonLabelItem.enabled);
          h.label.setText(buttonLabelItem.label);
          // The tint colour is resolved from the entry's colour resource; the icon goes on the
          // left side only, since 0 leaves the other compound drawables empty.
          h.label.setDrawableTint(ResourceUtils.getColor(h.label.getContext(), buttonLabelItem.tintRes));
          h.label.setCompoundDrawablesWithIntrinsicBounds(buttonLabelItem.iconRes, 0, 0, 0);
          break;
        case DECIMAL:
          final DecimalEntry decimalFieldItem = ((DecimalEntry) item);
          h.label.setText(decimalFieldItem.label);
          // The listener is off while the format and value are written; DecimalListenerBinder
          // restores it once the field's queue runs.
          h.decimalField.setListener(null);
          // The entry's format is split through the static Format accessors into minimum, maximum,
          // integer digits and fraction digits.
          h.decimalField.setFormat(
              DecimalEntry.Format.minValue(decimalFieldItem.format),
              DecimalEntry.Format.maxValue(decimalFieldItem.format),
              DecimalEntry.Format.integerDigits(decimalFieldItem.format),
              DecimalEntry.Format.fractionDigits(decimalFieldItem.format));
          h.decimalField.setValue(decimalFieldItem.value);
          h.decimalField.post(DecimalListenerBinder.create(h, decimalFieldItem));
          break;
        case TITLE:
          final TitleEntry titleItem = ((TitleEntry) item);
          h.label.setText(titleItem.title);
          break;
        case EMPTY:
          break;
        default:
          throw new IllegalArgumentException("Unsupported settings item type");
      }
    }

    @Override
    protected final FlexibleViewHolder createViewHolderFromInflater(
        final FlexibleAdapter adapter,
        final LayoutInflater inflater,
        final ViewGroup parent) {
      // Inflated without attaching to the parent, since RecyclerView adds the row itself; the
      // entry type tells the holder which views to look up.
      final View inflate = inflater.inflate(getLayoutRes(), parent, false);
      return new SettingsViewHolder(inflate, ((SettingsEntry) item).type, adapter);
    }

    /**
     * Used by createWithId.
     */
    private SettingsItem(final boolean hidden, final int local) {
      super(hidden, local);
    }

    private SettingsItem(final SettingsEntry settingsItem) {
      super(settingsItem);
    }

    /**
     * One layout per entry type; the view IDs each layout holds must match the lookups for that
     * type in the holder constructor.
     */
    @Override protected final int getLayoutResId() {
      switch (((SettingsEntry) item).type) {
        case TEXT_VALUE:
          return R.layout.item_settings_text;
        case BUTTONS:
          return R.layout.item_settings_buttons;
        case SPINNER:
          return R.layout.item_settings_spinner;
        case SWITCH:
          return R.layout.item_settings_switch;
        case SLIDER:
          return R.layout.item_settings_slider;
        case BUTTON_WITH_LABEL:
          return R.layout.item_settings_button_label;
        case DECIMAL:
          return R.layout.item_settings_decimal;
        case TITLE:
          return R.layout.item_settings_title;
        case EMPTY:
          return R.layout.item_settings_empty;
        default:
          throw new IllegalArgumentException("Unsupported settings item type");
      }
    }

    // Listeners are re-attached once the bound value has been applied to the view.
    static void bindDecimalListener(final SettingsViewHolder holder, final DecimalEntry item) {
      holder.decimalField.setListener(item.listener);
    }

    /**
     * Like the other bind methods here, it is package-visible so that the matching posted binder
     * class can call it.
     */
    static void bindSliderListener(final SettingsViewHolder holder, final SliderEntry item) {
      holder.slider.setOnSeekBarChangeListener(item.listener);
    }

    static void bindSpinnerListener(final SettingsViewHolder holder, final SpinnerEntry item) {
      holder.spinner.setOnItemSelectedListener(item.listener);
    }

    static void bindSwitchListener(final SettingsViewHolder holder, final SwitchEntry item) {
      holder.toggle.setOnCheckedChangeListener(item.listener);
    }
  }
}
