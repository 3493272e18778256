/*
 * Feeds a RecyclerView chooser of furniture parts and themes, built on a FlexibleAdapter-style
 * SelectableAdapter. Rows come in three kinds, each with its own layout and view holder:
 * ChooserItem entries (parts, themes, empty slots, headers), HeaderItem section titles and
 * SpacerItem padding. When a part or theme row is bound, its price text, loading step and photo
 * loader are worked out once. They come from the Configuration, its Catalog and the application's
 * loading tracker, and are cached on the row until the adapter reports that position as pending
 * again. Clicks on part and theme rows go to every registered PartChooserItemListener before the
 * base selection handling runs.
 */
package com.talrerel.osmose.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.callbacks.PartChooserItemListener;
import com.talrerel.osmose.android.util.ImageUtils;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.holder.BaseViewHolder;
import com.talrerel.osmose.android.util.recycler.items.BaseChooserItem;
import com.talrerel.osmose.android.util.recycler.items.BaseItem;
import com.talrerel.osmose.android.util.recycler.items.PartChooserScreen;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.controllers.loading.LoadingTracker;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.e.function.Transform;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PartChooserAdapter
  extends SelectableAdapter<PartChooserScreen<PartChooserItem, ? extends eu.davidea.viewholders.FlexibleViewHolder>>
{
  /**
   * One Glide option set per PhotoStyle, filled in the static block; the same instances serve
   * every adapter and every row.
   */
  private static final Map<PhotoStyle, com.bumptech.glide.request.RequestOptions> photoOptions;
  /**
   * Center-crop options used alone for the no-photo placeholder drawable, without the placeholder
   * and error images that the styled options carry.
   */
  private static final com.bumptech.glide.request.RequestOptions centerCropOptions;
  /**
   * Public and unsynchronized; the HashSet keeps one entry per equal listener and notifies them in
   * no fixed order.
   */
  public final Set<PartChooserItemListener> listeners = new HashSet<>();
  /**
   * Taken from the configuration's furniture; supplies the money formatting for part prices and
   * the photo style for row images.
   */
  private final Catalog catalog;
  private final Configuration configuration;

  public PartChooserAdapter( Fragment fragment, Configuration configuration )
  {
    super( fragment );
    // initialize runs before catalog and configuration are assigned, so anything it reaches sees
    // both fields still null.
    initialize();
    this.catalog = configuration.furniture().catalog();
    this.configuration = configuration;
  }

  /** Starts with no row: the chooser's sections arrive through updateItems. */
  public final void initialize()
  {
    updateDataSet( null );
  }

  /** The number of entry rows (headers and spacers aside). */
  public final int getContentCount()
  {
    int count = 0;
    // Walks every row, so the cost grows with the list length; only rows whose item type is OTHER
    // are counted.
    for ( int position = 0; position < getItemCount(); position++ )
    {
      if ( getItem( position ).getItemType() == com.talrerel.osmose.android.util.recycler.item.RecyclerItem.ItemType.OTHER )
      {
        count++;
      }
    }
    return count;
  }

  /**
   * Position across the whole list as the base adapter counts it, headers and spacers included.
   */
  public final int indexOf( PartChooserScreen<PartChooserItem, ?> item )
  {
    return getGlobalPositionOf( item );
  }

  /** The header of the rows of the given section, null when none of its rows has one. */
  public final BaseItem getSectionHeader( int sectionNumber )
  {
    // The first row in list order that carries a header and belongs to the section wins; a row of
    // that section without a header is skipped.
    for ( int position = 0; position < getItemCount(); position++ )
    {
      PartChooserScreen<PartChooserItem, ?> row = getItem( position );
      if ( row instanceof BaseChooserItem && ( (BaseChooserItem) row ).header != null
        && row.getModel().sectionNumber() == sectionNumber )
      {
        return ( (BaseChooserItem) row ).header;
      }
    }
    return null;
  }

  /** Binds every row again (prices and loading states read anew). */
  public final void refresh()
  {
    selectAll();
  }

  public final PartChooserScreen<PartChooserItem, ? extends eu.davidea.viewholders.FlexibleViewHolder> createItem(
    PartChooserItem partChooserItem,
    Optional<PartChooserAdapter.HeaderItem> sectionHeader
  )
  {
    // An absent header becomes a null header on the row.
    return new PartChooserAdapter.ChooserItem( partChooserItem, sectionHeader );
  }

  public static PartChooserAdapter.HeaderItem createHeaderItem( PartChooserItem partChooserItem )
  {
    return new PartChooserAdapter.HeaderItem( partChooserItem );
  }

  @Override
  public final void onItemClick(
    PartChooserScreen<PartChooserItem, ? extends eu.davidea.viewholders.FlexibleViewHolder> item, int position
  )
  {
    // PART_ITEM and THEME_ITEM have no break. After every listener has been told, control runs on
    // into default, so super.onItemClick handles these rows too; other types go straight to super.
    switch ( item.getModel().type() )
    {
      case PART_ITEM:
      case THEME_ITEM:
        Iterator<PartChooserItemListener> iterator = this.listeners.iterator();

        // Listeners are called one after another with the row's model; one that throws stops the
        // rest and the base click handling.
        while ( iterator.hasNext() )
        {
          PartChooserItemListener listener = iterator.next();
          listener.onPartChooserItemSelected( item.getModel() );
        }
      default:
        super.onItemClick( item, position );
    }
  }

  static
  {
    photoOptions = Maps.newHashMap();
    PhotoStyle[] styles = PhotoStyle.values();
    int count = styles.length;

    for ( int index = 0; index < count; ++index )
    {
      PhotoStyle s = styles[index];
      // Each style's scale options get sizeMultiplier(0.75), so Glide loads at three quarters of
      // the target size, e.g. 300 px for a 400 px view. They also get a placeholder while loading
      // and an error drawable on failure.
      photoOptions.put(
        s,
        ImageUtils.toGlideScale( s )
          .sizeMultiplier( 0.75F )
          .placeholder( R.drawable.placeholder_no_photo )
          .error( R.drawable.placeholder_photo_error )
      );
    }

    centerCropOptions = ImageUtils.toGlideScale( PhotoStyle.CENTER_CROP );
  }

  // Display data computed once per bound item
  private static final class ViewState
  {
    /**
     * Formatted signed price, or null when there is none to show, which hides the price view.
     */
    private String price;
    /**
     * Step from the loading tracker, or DONE when the tracker has no status for the row.
     */
    private LoadingTracker.Step loadingState;
    /**
     * Deferred loader applied to the holder's photo view on every bind, even when the rest of the
     * state is cached.
     */
    private Transform<TalrerelImageView> image;
    /**
     * True only when the tracker's status reports bytes still to download; it picks the download
     * message over the 3D message.
     */
    private boolean downloading;

    private ViewState()
    {
    }
  }

  /**
   * Section title row that accepts only models of type HEADER: getLayoutRes and bindViewHolder
   * throw IllegalArgumentException for any other type.
   */
  public static final class HeaderItem
    extends BaseItem
  {
    @Override
    public final RecyclerView.ViewHolder createViewHolder(
      eu.davidea.flexibleadapter.FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent
    )
    {
      return this.inflateViewHolder( adapter, inflater, parent );
    }

    @Override
    public final void bindViewHolder(
      eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads
    )
    {
      // The holder was built with the HEADER type, so only its title view was looked up and only
      // it is set.
      PartChooserAdapter.ItemViewHolder holder = (PartChooserAdapter.ItemViewHolder) viewHolder;
      switch ( ( (PartChooserItem) this.item ).type() )
      {
        case HEADER:
          holder.title.setText( ( (PartChooserItem) this.item ).text() );
          break;
        default:
          throw new IllegalArgumentException( "Unsupported part chooser item type" );
      }
    }

    private HeaderItem( PartChooserItem partChooserItem )
    {
      super( partChooserItem );
    }

    @Override
    public final int getLayoutRes()
    {
      int layoutId;
      switch ( ( (PartChooserItem) this.item ).type() )
      {
        case HEADER:
          layoutId = R.layout.item_part_chooser_header;
          break;
        default:
          throw new IllegalArgumentException( "Unsupported part chooser item type" );
      }

      return layoutId;
    }

    /**
     * Any failure while inflating or building the holder is printed and turned into a null holder
     * instead of being thrown.
     */
    private PartChooserAdapter.ItemViewHolder inflateViewHolder(
      eu.davidea.flexibleadapter.FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent
    )
    {
      PartChooserAdapter.ItemViewHolder holder;
      try
      {
        holder = new PartChooserAdapter.ItemViewHolder(
          inflater.inflate( this.getLayoutRes(), parent, false ),  ( (PartChooserItem) this.item ).type(),
          adapter
        );
      }
      catch ( Exception exception )
      {
        exception.printStackTrace();
        holder = null;
      }

      return holder;
    }
  }

  /** Room at the end of the grid, of the given height, below the chooser's bottom bar. */
  public final class SpacerItem
    extends BaseChooserItem
  {
    public SpacerItem( boolean enabled, int height, Object payload )
    {
      // Only enabled and height reach the base item.
      super( enabled, height );
    }

    @Override
    protected final int getLayoutId()
    {
      return R.layout.item_spacer;
    }

    @Override
    protected final eu.davidea.viewholders.FlexibleViewHolder newViewHolder( eu.davidea.flexibleadapter.FlexibleAdapter adapter, View view )
    {
      return new BaseViewHolder( view, adapter, true );
    }

    @Override
    protected final void bindViewHolder(
      eu.davidea.flexibleadapter.FlexibleAdapter adapter, eu.davidea.viewholders.FlexibleViewHolder viewHolder, int position, List payloads
    )
    {
      // A disabled spacer stays in the list but collapses to zero height; an enabled one takes the
      // size held by the base item.
      viewHolder.itemView.getLayoutParams().height = this.enabled ? this.size : 0;
    }
  }

  /**
   * Holds whichever views the row's type needs; fields that a type does not look up stay null.
   */
  public static final class ItemViewHolder
    extends BaseViewHolder
  {
    private TextView title;
    private TextView priceText;
    private TalrerelImageView photo;
    private View loadingView;
    private TextView loadingText;

    public ItemViewHolder( View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter )
    {
      // Looks up no views, so every field stays null.
      super( view, adapter );
    }

    public ItemViewHolder( View view, PartChooserItem.PartChooserItemType type, eu.davidea.flexibleadapter.FlexibleAdapter adapter )
    {
      // The third flag is true only for HEADER rows.
      super( view, adapter, type.equals( PartChooserItem.PartChooserItemType.HEADER ) );
      switch ( type )
      {
        // Part and theme layouts differ only in their title and price ids; the photo and loading
        // ids are shared, and loadingText is searched inside loadingView.
        case PART_ITEM:
          this.title = (TextView) view.findViewById( R.id.item_part_chooser_title );
          this.priceText = (TextView) view.findViewById( R.id.item_part_chooser_price );
          this.photo = (TalrerelImageView) view.findViewById( R.id.item_chooser_photo );
          this.loadingView = view.findViewById( R.id.item_chooser_loading );
          this.loadingText =
            (TextView) this.loadingView.findViewById( R.id.item_chooser_loading_text );
          break;
        case THEME_ITEM:
          this.title = (TextView) view.findViewById( R.id.item_theme_chooser_title );
          this.priceText = (TextView) view.findViewById( R.id.item_theme_chooser_price );
          this.photo = (TalrerelImageView) view.findViewById( R.id.item_chooser_photo );
          this.loadingView = view.findViewById( R.id.item_chooser_loading );
          this.loadingText =
            (TextView) this.loadingView.findViewById( R.id.item_chooser_loading_text );
          break;
        // EMPTY rows show nothing, so no view is looked up.
        case EMPTY:
          break;
        case HEADER:
          this.title = (TextView) view.findViewById( R.id.item_part_chooser_title );
          break;
        default:
          throw new IllegalArgumentException( "Unknown item type : " + type );
      }

    }
  }

  public final class ChooserItem
    extends BaseChooserItem
  {
    /**
     * Cached display data, built on the first bind of a part or theme row and reused until the
     * adapter reports this row's position as pending.
     */
    private PartChooserAdapter.ViewState state;

    private ChooserItem( boolean enabled, int position )
    {
      super( enabled, position );
    }

    private ChooserItem( PartChooserItem partChooserItem, Optional<PartChooserAdapter.HeaderItem> header )
    {
      super( partChooserItem, header.orNull() );
    }

    @Override
    protected final eu.davidea.viewholders.FlexibleViewHolder newViewHolder( eu.davidea.flexibleadapter.FlexibleAdapter adapter, View view )
    {
      return new PartChooserAdapter.ItemViewHolder( view, adapter );
    }

    @Override
    protected final void bindViewHolder(
      eu.davidea.flexibleadapter.FlexibleAdapter adapter, eu.davidea.viewholders.FlexibleViewHolder viewHolder, int position, List payloads
    )
    {
      PartChooserAdapter.ItemViewHolder holder = (PartChooserAdapter.ItemViewHolder) viewHolder;
      // Drop the cached display data so it is computed again
      if ( PartChooserAdapter.this.removePendingPosition( position ) )
      {
        this.state = null;
      }

      switch ( ( (PartChooserItem) this.model ).type() )
      {
        case PART_ITEM:
          PartChooserItem partItem = (PartChooserItem) this.model;
          FurniturePart part = partItem.part();
          // Price, loading status and image loader are computed only when no state is cached, so
          // later binds reuse them until the position is marked pending again.
          if ( part != null && this.state == null )
          {
            String price = null;
            // With prices hidden, price stays null and the price view is hidden.
            if ( PartChooserAdapter.this.configuration.displayPrice() )
            {
              BigDecimal value = part.price();
              // The sign picks the prefix placed before the formatted amount. Zero shows no price,
              // e.g. 0.00 leaves price null. A positive 15 becomes "+ " followed by the formatted
              // 15, and a negative value gets "- " in front of whatever the formatter returns for
              // it.
              int sign = value.compareTo( BigDecimal.ZERO );
              // Initial capacity only; the builder grows as needed.
              StringBuilder builder = new StringBuilder( 10 )
                .append( ResourceUtils.priceWithMoneySymbol( PartChooserAdapter.this.catalog, value ) );
              if ( sign == 0 )
              {
                price = null;
              }
              else if ( sign > 0 )
              {
                builder.insert( 0, "+ " );
                price = builder.toString();
              }
              else
              {
                builder.insert( 0, "- " );
                price = builder.toString();
              }
            }

            this.state = new PartChooserAdapter.ViewState();
            this.state.price = price;
            Optional<LoadingTracker.Status> status = ApplicationController.getConfigurationService()
              .loadingTracker()
              .statusOf( PartChooserAdapter.this.configuration, partItem );
            this.state.loadingState = status.isPresent() ? status.get().step : LoadingTracker.Step.DONE;
            this.state.downloading = status.isPresent() && status.get().bytesToDownload > 0L;
            Optional photo = partItem.photo();
            // The lambda captures the photo Optional but reads the catalog's photo style each time
            // it runs. With a photo, the options for that style load it and applyScaleBackground
            // wraps the request for the view. Without one, the no-photo drawable loads
            // center-cropped.
            this.state.image = ( image ) ->
            {
              if ( photo.isPresent() )
              {
                image.set(
                  ImageUtils.applyScaleBackground(
                    PartChooserAdapter.this.getRequestManager( image.getContext() )
                      .load( photo.get() )
                      .apply( PartChooserAdapter.photoOptions.get( PartChooserAdapter.this.catalog.partsPhotoStyle() ) ),
                    image,
                    PartChooserAdapter.this.catalog.partsPhotoStyle(),
                    false
                  )
                );
              }
              else
              {
                image.set(
                  PartChooserAdapter.this.getRequestManager( image.getContext() )
                    .load( Integer.valueOf( R.drawable.placeholder_no_photo ) )
                    .apply( PartChooserAdapter.centerCropOptions )
                );
              }

            };
          }

          // Uses state built now or on an earlier bind, while the title is read from the model on
          // every bind.
          PartChooserAdapter.ViewState partState = this.state;
          FurniturePart part1 = ( (PartChooserItem) this.model ).part();
          holder.title.setText( part1.name() );
          if ( partState.price != null )
          {
            holder.priceText.setVisibility( View.VISIBLE );
            holder.priceText.setText( partState.price );
          }
          else
          {
            holder.priceText.setVisibility( View.GONE );
          }

          partState.image.apply( holder.photo );
          // Must come after the state is set, because updateLoadingState reads this.state.
          this.updateLoadingState( holder );
          break;
        case THEME_ITEM:
          PartChooserItem partItem1 = (PartChooserItem) this.model;
          Theme theme = partItem1.theme();
          if ( theme != null && this.state == null )
          {
            // Theme prices come from the configuration's theme price list, not from the catalog
            // formatter.
            BigDecimal themePrice = PartChooserAdapter.this.configuration.prices().themes().priceForList(
              theme
            );
            String price1 = null;
            // Zero or hidden prices leave price1 null. Only a positive price gets a "+ " prefix; a
            // negative one keeps the list's own string, e.g. -5 shows exactly what
            // priceAsStringForList returns.
            if ( PartChooserAdapter.this.configuration.displayPrice() &&
              themePrice.compareTo( BigDecimal.ZERO ) != 0 )
            {
              StringBuilder builder = new StringBuilder( 10 )
                .append( PartChooserAdapter.this.configuration.prices().themes().priceAsStringForList(
                  theme
                ) );
              if ( themePrice.compareTo( BigDecimal.ZERO ) > 0 )
              {
                builder.insert( 0, "+ " );
              }

              price1 = builder.toString();
            }

            this.state = new PartChooserAdapter.ViewState();
            this.state.price = price1;
            Optional<LoadingTracker.Status> status = ApplicationController.getConfigurationService()
              .loadingTracker()
              .statusOf( PartChooserAdapter.this.configuration, partItem1 );
            this.state.loadingState = status.isPresent() ? status.get().step : LoadingTracker.Step.DONE;
            this.state.downloading = status.isPresent() && status.get().bytesToDownload > 0L;
            Optional photo = partItem1.photo();
            // Same loader as for parts, also using the catalog's parts photo style.
            this.state.image = ( image ) ->
            {
              if ( photo.isPresent() )
              {
                image.set(
                  ImageUtils.applyScaleBackground(
                    PartChooserAdapter.this.getRequestManager( image.getContext() )
                      .load( photo.get() )
                      .apply( PartChooserAdapter.photoOptions.get( PartChooserAdapter.this.catalog.partsPhotoStyle() ) ),
                    image,
                    PartChooserAdapter.this.catalog.partsPhotoStyle(),
                    false
                  )
                );
              }
              else
              {
                image.set(
                  PartChooserAdapter.this.getRequestManager( image.getContext() )
                    .load( Integer.valueOf( R.drawable.placeholder_no_photo ) )
                    .apply( PartChooserAdapter.centerCropOptions )
                );
              }

            };
          }

          PartChooserAdapter.ViewState themeState = this.state;
          Theme theme1 = ( (PartChooserItem) this.model ).theme();
          holder.title.setText( theme1.name() );
          if ( themeState.price != null )
          {
            holder.priceText.setVisibility( View.VISIBLE );
            holder.priceText.setText( themeState.price );
          }
          else
          {
            holder.priceText.setVisibility( View.GONE );
          }

          themeState.image.apply( holder.photo );
          this.updateLoadingState( holder );
          break;
        // EMPTY rows bind nothing.
        case EMPTY:
          break;
        case HEADER:
          holder.title.setText( ( (PartChooserItem) this.model ).text() );
          break;
        default:
          throw new IllegalArgumentException( "Unsupported part chooser item type" );
      }

    }

    @Override
    protected final eu.davidea.viewholders.FlexibleViewHolder onCreateViewHolder(
      eu.davidea.flexibleadapter.FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent
    )
    {
      // Builds the holder with the row's type so that type's views are looked up, unlike
      // newViewHolder, whose holder has none.
      return new PartChooserAdapter.ItemViewHolder(
        inflater.inflate( this.getLayoutId(), parent, false ), ( (PartChooserItem) this.model ).type(),
        adapter
      );
    }

    @Override
    protected final int getLayoutId()
    {
      int layoutId;
      // Each of the four types maps to its own layout; the HEADER layout here is the same one
      // HeaderItem uses.
      switch ( ( (PartChooserItem) this.model ).type() )
      {
        case PART_ITEM:
          layoutId = R.layout.item_part_chooser_part;
          break;
        case THEME_ITEM:
          layoutId = R.layout.item_part_chooser_theme;
          break;
        case EMPTY:
          layoutId = R.layout.item_part_chooser_empty;
          break;
        case HEADER:
          layoutId = R.layout.item_part_chooser_header;
          break;
        default:
          throw new IllegalArgumentException( "Unsupported part chooser item type" );
      }

      return layoutId;
    }

    private void updateLoadingState( PartChooserAdapter.ItemViewHolder holder )
    {
      String text;
      ViewUtils.AnimationType animationType;
      // DONE and ERROR fade the loading view out and keep the text it already shows, or an empty
      // string if it has none. DOWNLOADING and LOADING_IN_3D fade it in with a message, and any
      // other step throws.
      switch ( this.state.loadingState )
      {
        case DONE:
        case ERROR:
          animationType = ViewUtils.AnimationType.ALPHA_OUT;
          text = holder.loadingText.getText() == null ? "" : holder.loadingText.getText().toString();
          break;
        case DOWNLOADING:
          animationType = ViewUtils.AnimationType.ALPHA_IN;
          // While downloading, the download message shows only if bytes remain; otherwise the 3D
          // loading message shows.
          text = this.state.downloading ? PartChooserAdapter.this.getContext().getString(
            R.string.visualization_chooser_loading_download ) : PartChooserAdapter.this.getContext().getString(
            R.string.visualization_chooser_loading_3d );
          break;
        case LOADING_IN_3D:
          animationType = ViewUtils.AnimationType.ALPHA_IN;
          text = PartChooserAdapter.this.getContext().getString(
            R.string.visualization_chooser_loading_3d );
          break;
        default:
          throw new IllegalArgumentException(
            "Unsuported loading step : " + this.state.loadingState );
      }

      // The transition starts before the text is set; the new text is applied at once in either
      // case.
      ViewUtils.AlphaTransition.create( holder.loadingView, animationType ).start();
      holder.loadingText.setText( text );
    }
  }
}
