/*
 * Furniture is a catalog item built from a mutable FurnitureTempData struct: the constructor
 * copies each field into finals, and copy() fills a fresh temp data from this instance and runs
 * that same constructor. Variants arrive one at a time through addVariant, which keeps them sorted
 * and settles a pending variant id or the default variant into currentVariant. Until linkTo
 * supplies a Configuration, the configuration-dependent getters return empty or absent results.
 * Accessory and shade configs are fetched from Model.controller() on first use and cached, and the
 * option manager can override the reference, price and ecotax it reports.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.category_child.ChildType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableMultiple;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.OptionManager;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.ThemeInstance;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.core.util.Formats;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.Paths;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Furniture extends CategoryChild implements Optionable, PhotoableMultiple {

    /** Is within a collection ? */
    private Optional<FCollection> collection = Optional.absent();

    /** Option info, see {@link com.talrerel.osmose.core.model.objects.runtime.OptionManager} documentation.*/
    private Optional<Long> optionItemId = Optional.absent();
    /**
     * Built with this during field initialization, which runs after the superclass constructor but
     * before the constructor body below assigns the final fields.
     */
    private final OptionManager option = new OptionManager(this);

    /**
     * Current variant of the furniture.
     */
    private Optional<Long> pendingVariantId = Optional.absent();
    private Optional<FurnitureVariant> currentVariant = Optional.absent();
    /**
     * Set by addVariant to the most recently added variant whose isDefault is true;
     * resetDefaultVariant copies it back into currentVariant.
     */
    private Optional<FurnitureVariant> defaultVariant = Optional.absent();
    /**
     * Re-sorted by FurnitureVariant.compareTo after every addVariant; setCurrentVariant refuses
     * any variant not equal (by id) to one in this list.
     */
    private final List<FurnitureVariant> availableVariants = Lists.newArrayList();

    /** The photos. */
    private final List<Photo> photos = Lists.newArrayList();

    /**
     * Every Optional field of furnitureTempData must be non-null, since collectionId is queried
     * directly and the rest are stored as given; initAsEmpty is one way to guarantee that.
     */
    public Furniture(final FurnitureTempData furnitureTempData) {
        super(
            ChildType.FURNITURE,
            furnitureTempData
        );

        this.reference = furnitureTempData.reference;
        this.shortDescription = furnitureTempData.shortDescription;
        this.description = furnitureTempData.description;
        this.url = furnitureTempData.url;
        this.commentsNumber = furnitureTempData.commentsNumber;
        this.popularity = furnitureTempData.popularity;
        this.structureId = furnitureTempData.structureId;
        this.dressingId = furnitureTempData.dressingId;
        this.assemblyId = furnitureTempData.assemblyId;
        // Only an id is known here, so the collection is a placeholder FCollection whose temp data
        // carries nothing but that id.
        if (furnitureTempData.collectionId.isPresent()) {
            final FCollection.CollectionTempData collectionTempData = new FCollection.CollectionTempData();
            collectionTempData.id = furnitureTempData.collectionId.get();
            this.collection = Optional.of(new FCollection(collectionTempData));
        } else {
            this.collection = Optional.absent();
        }
        this.price = furnitureTempData.price;
        this.ecotax = furnitureTempData.ecotax;
        this.symbols = furnitureTempData.symbols;
        this.x = furnitureTempData.x;
        this.y = furnitureTempData.y;
        this.z = furnitureTempData.z;
        this.xOverall = furnitureTempData.xOverall;
        this.yOverall = furnitureTempData.yOverall;
        this.zOverall = furnitureTempData.zOverall;
        this.leftExcess = furnitureTempData.leftExcess;
        this.frontExcess = furnitureTempData.frontExcess;
        this.upExcess = furnitureTempData.upExcess;
        this.diameter = furnitureTempData.diameter;
        this.volume = furnitureTempData.volume;
        this.weight = furnitureTempData.weight;
        this.maxLoad = furnitureTempData.maxLoad;
        this.size = furnitureTempData.size;
        this.materials = furnitureTempData.materials;
        this.color = furnitureTempData.color;
        this.providerName = furnitureTempData.providerName;
        this.family = furnitureTempData.family;
        this.subfamily = furnitureTempData.subfamily;
        this.parcelCount = furnitureTempData.parcelCount;
        // The parametric configuration is built from the temp data's parametric part together with
        // its catalog.
        this.parametricConfiguration = new ParametricConfiguration(
            furnitureTempData.parametricTempData,
            furnitureTempData.catalog
        );
        this.volumeCheckerWorkspace = new VolumeCheckerWorkspace(furnitureTempData.volumeCheckerTempData);
        this.displayPrice = furnitureTempData.displayPrice;
        this.isRoom = furnitureTempData.isRoom;
        this.isDisplayable = furnitureTempData.isDisplayable;
    }

    /**
     * Copy.
     * @return The Furniture.
     */
    public final Furniture copy() {
        // Builds the copy through the same constructor as a fresh instance, then patches in the
        // state that the temp data does not carry.
        final FurnitureTempData furnitureTempData = new FurnitureTempData();
        // Called before this class's own fields are written into the temp data.
        this.prepareForCopy(furnitureTempData);

        furnitureTempData.reference = this.reference;
        furnitureTempData.shortDescription = this.shortDescription;
        furnitureTempData.description = this.description;
        furnitureTempData.url = this.url;
        furnitureTempData.commentsNumber = this.commentsNumber;
        furnitureTempData.popularity = this.popularity;
        furnitureTempData.structureId = this.structureId;
        furnitureTempData.dressingId = this.dressingId;
        furnitureTempData.assemblyId = this.assemblyId;
        // Left absent so the constructor does not build a new placeholder; the existing collection
        // Optional is handed over at the hasCollection step instead.
        furnitureTempData.collectionId = Optional.absent();
        furnitureTempData.price = this.price;
        furnitureTempData.ecotax = this.ecotax;
        furnitureTempData.symbols = this.symbols;
        furnitureTempData.x = this.x;
        furnitureTempData.y = this.y;
        furnitureTempData.z = this.z;
        furnitureTempData.xOverall = this.xOverall;
        furnitureTempData.yOverall = this.yOverall;
        furnitureTempData.zOverall = this.zOverall;
        furnitureTempData.leftExcess = this.leftExcess;
        furnitureTempData.frontExcess = this.frontExcess;
        furnitureTempData.upExcess = this.upExcess;
        furnitureTempData.diameter = this.diameter;
        furnitureTempData.volume = this.volume;
        furnitureTempData.weight = this.weight;
        furnitureTempData.maxLoad = this.maxLoad;
        furnitureTempData.size = this.size;
        furnitureTempData.materials = this.materials;
        furnitureTempData.color = this.color;
        furnitureTempData.providerName = this.providerName;
        furnitureTempData.family = this.family;
        furnitureTempData.subfamily = this.subfamily;
        furnitureTempData.parcelCount = this.parcelCount;
        // The temp data's nested structs are final and pre-built, so they are filled by merging
        // from the live objects rather than replaced.
        furnitureTempData.parametricTempData.mergeWith(this.parametricConfiguration);
        furnitureTempData.volumeCheckerTempData.mergeWith(this.volumeCheckerWorkspace);
        furnitureTempData.displayPrice = this.displayPrice;
        furnitureTempData.isDisplayable = this.isDisplayable;
        furnitureTempData.isRoom = this.isRoom;
        final Furniture copy = new Furniture(furnitureTempData);

        // The copy shares this furniture's collection object instead of receiving a new one.
        if (this.hasCollection()) copy.setCollection(this.collection);
        copy.setOptionItemId(this.optionItemId);

        // The copy gets its own list holding the same variant objects; the variants themselves are
        // not duplicated.
        copy.availableVariants.clear();
        copy.availableVariants.addAll(this.availableVariants);
        // Must come after availableVariants is filled, because setCurrentVariant throws when the
        // variant is not in that list.
        copy.setCurrentVariant(this.currentVariant);
        // Assigned directly since there is no setter, and the copy's list is already populated, so
        // no addVariant logic reruns.
        copy.defaultVariant = this.defaultVariant;
        copy.setPendingVariantId(this.pendingVariantId);

        // The copy's photo list is its own, but it holds the same Photo objects as this one.
        copy.photos().clear();
        copy.photos().addAll(this.photos);

        // These may still be null if never loaded; the copy then loads its own on first access.
        // linkedConfig is not carried over, so the copy starts unlinked.
        copy.shadeConfig = this.shadeConfig;
        copy.accessoryConfig = this.accessoryConfig;

        // Hands the option state over through the manager itself rather than field by field.
        this.option.copyIn(copy.option);
        return copy;
    }

    /**
     * Linking drives isInConfiguration, shadesOnItem, themeInstance, zones and
     * parametricInformation; until this is called they return false, empty or absent.
     */
    public void linkTo(final Configuration configuration) {
        this.linkedConfig = configuration;
    }

    public final boolean hasAlbum() {
        // albumStart yields -1 when no photo is left after the optional presentation photo, so a
        // negative start means no album.
        return this.albumStart() >= 0;
    }

    /**
     * The returned sublist is a view over photos, so later changes to photos show through it.
     * Example: presentation tab shown and 3 photos gives indices 1 and 2; with a single photo
     * albumStart is -1 and the list is empty.
     */
    public List<Photo> albumPhotos() {
        return !this.hasAlbum()
            ? Collections.<Photo>emptyList()
            : this.photos.subList(this.albumStart(), this.photos.size());
    }

    /** Index of the first album photo, skipping the first photo when the presentation tab is shown; -1 if there is none. */
    private int albumStart() {
        // When the catalog shows the presentation tab, the first photo is taken to belong to it
        // and the album starts at index 1.
        final int start = this.catalog().getFurnitureDescriptionTabs().contains(FurnitureDescTabs.ServerTabs.PRESENTATION)
            ? 1
            : 0;
        // Example: start 1 with exactly 1 photo gives 1 >= 1, so -1 is returned; with no photos,
        // even start 0 returns -1.
        return start >= this.photos.size() ? -1 : start;
    }

    private final String reference;

    private final Optional<String> shortDescription;
    private final Optional<String> description;
    private final Optional<String> url;
    /**
     * Exposed as-is through getCommentsNumber.
     */
    private final int commentsNumber;
    private final float popularity;

    /**
     * Set to -1 by initAsEmpty when no structure is given.
     */
    private final long structureId;
    private final Optional<Long> dressingId;
    private final Optional<Long> assemblyId;
    private final Optional<BigDecimal> price;
    private final Optional<BigDecimal> ecotax;
    private final Optional<String> symbols;
    private final Optional<BigDecimal> x;
    private final Optional<BigDecimal> y;
    private final Optional<BigDecimal> z;
    private final Optional<BigDecimal> xOverall;
    private final Optional<BigDecimal> yOverall;
    private final Optional<BigDecimal> zOverall;

    private final Optional<BigDecimal> leftExcess;
    private final Optional<BigDecimal> frontExcess;
    private final Optional<BigDecimal> upExcess;
    private final Optional<BigDecimal> diameter;

    private final Optional<BigDecimal> volume;
    private final Optional<BigDecimal> weight;
    private final Optional<BigDecimal> maxLoad;
    private final Optional<String> size;
    private final Optional<String> materials;
    private final Optional<String> color;
    private final Optional<String> providerName;
    private final Optional<String> family;
    private final Optional<String> subfamily;
    private final Optional<Integer> parcelCount;

    /** Aggregated configuration */
    private final ParametricConfiguration parametricConfiguration;
    /**
     * Built in the constructor from the temp data's volume-checker part and returned by
     * volumeCheckerWorkspace().
     */
    private final VolumeCheckerWorkspace volumeCheckerWorkspace;

    // lazily loaded configs
    private ShadeConfig shadeConfig;
    /**
     * A null value in either config field means not yet loaded; the accessors below fill them on
     * first call.
     */
    private AccessoryConfig accessoryConfig;

    /** Display price or not. */
    private final boolean displayPrice;

    /** Whether this furniture is a room. */
    private final boolean isRoom;

    /**
     * Copied from the temp data and only read back through isDisplayable.
     */
    private final boolean isDisplayable;

    /**
     * Returns the live, mutable list; copy() and albumPhotos() both operate on it directly.
     */
    @Override
    public List<Photo> photos() {
        return this.photos;
    }

    @Override
    public Optional<String> mainPhoto() {
        // The main photo is always the first one; its url goes through Model.files().filePathOrUrl
        // before being returned.
        if (this.photos.isEmpty()) return Optional.absent();
        return Optional.of(
            Model.files().filePathOrUrl(
                this.photos.get(0).url()
            )
        );
    }

    public void setPendingVariantId(final Optional<Long> pendingVariantId) {
        this.pendingVariantId = pendingVariantId;
    }

    /**
     * Sorting after each insertion keeps availableVariants ordered regardless of the order
     * variants arrive in.
     */
    public void addVariant(final FurnitureVariant variant) {
        this.availableVariants.add(variant);
        Collections.sort(this.availableVariants);

        // Compares unboxed long ids. Example: pending id 7; adding default variant 5 first makes
        // it current, then adding variant 7 replaces current with 7 and clears the pending id.
        if (this.pendingVariantId.isPresent() && (variant.id() == this.pendingVariantId.get())) {
            this.currentVariant = Optional.of(variant);
            this.pendingVariantId = Optional.absent();
        }

        // set the default variant as the current by default.
        // `defaultVariant` should be the default value of `currentVariant`.
        if (variant.isDefault()) {
            // A later default variant replaces defaultVariant but only becomes current if none is
            // current yet, so a variant chosen through the pending id is kept.
            this.defaultVariant = Optional.of(variant);
            if (!this.currentVariant.isPresent()) this.currentVariant = Optional.of(variant);
        }
    }

    /**
     * Resets the current variant to the default one.
     */
    public final void resetDefaultVariant() {
        // If no default variant was ever added, this leaves currentVariant absent.
        this.currentVariant = this.defaultVariant;
    }

    public Optional<FurnitureVariant> currentVariant() {
        return currentVariant;
    }

    public void setCurrentVariant(Optional<FurnitureVariant> newCurrentVariant) {
        // An absent value is always accepted and clears the current variant; containment is
        // checked with FurnitureVariant.equals, which matches on id only.
        if (newCurrentVariant.isPresent() && !this.availableVariants.contains(newCurrentVariant.get())) {
            throw new IllegalArgumentException(
                "To set a variant to a furniture, is must be contained in the available variants"
            );
        }
        this.currentVariant = newCurrentVariant;
    }

    public List<FurnitureVariant> availableVariants() {
        // Returns the live list; adding to it directly skips the sorting, pending-id and default
        // handling of addVariant.
        return this.availableVariants;
    }

    public boolean hasMultipleVariants() {
        // True only with at least two variants; none or one gives false.
        return this.availableVariants().size() > 1;
    }

    //region Configurator stuff.
    final public ParametricConfiguration parametricConfiguration() {
        return this.parametricConfiguration;
    }

    final public VolumeCheckerWorkspace volumeCheckerWorkspace() {
        return this.volumeCheckerWorkspace;
    }
    //endregion

    @Override
    public Pair<FileableType, Long> getFileableInfo() {
        // Identifies this furniture to the document layer by the furniture fileable type and its
        // id.
        return new Pair<FileableType, Long>(FileableType.FILEABLE_TYPE_FURNITURE, this.id());
    }

    //region Configuration stuff
    /**
     * optionItemId.
     * @return The id of the option item of this furniture, if any.
     */
    @Override
    public Optional<Long> optionItemId() {
        return optionItemId;
    }

    /**
     * optionManager.
     * @return The optionManager that manages the options of that furniture.*/
    @Override
    public OptionManager optionManager() {
        return this.option;
    }

    @Override
    protected SortingOrder sortingOrder(final ItemSorting sorting) {
        // Furniture takes its ordering from the furnitures entry of the given sorting.
        return sorting.furnitures;
    }

    @Override
    public Optional<FurnitureVariant> furnitureVariant() {
        // Reports the same Optional as currentVariant().
        return this.currentVariant;
    }
    //endregion

    //region Linked stuff
    /** Link to the corresponding {@link Configuration}, for {@link #isInConfiguration()}, {@link #shadesOnItem()} etc. */
    private Configuration linkedConfig;

    @Override
    public boolean isInConfiguration() {
        // True only when linked and the linked configuration's furniture compares equal to this
        // one.
        return this.linkedConfig != null && Comparisons.equal(this, this.linkedConfig.furniture());
    }

    @Override
    public List<Shade> shadesOnItem() {
        if (this.linkedConfig == null) return Collections.emptyList();
        // Looks up the shade list stored under key -1L; an unlinked furniture or a missing key
        // both yield an empty list rather than null.
        List<Shade> shadesList = this.linkedConfig.shadesByParentId().get(-1L);
        return (shadesList == null) ? Collections.<Shade>emptyList() : shadesList;
    }

    @Override
    public Furniture linkedFurniture() {
        // A furniture is its own linked furniture, whether or not a configuration is linked.
        return this;
    }

    @Override
    public Optional<ThemeInstance> themeInstance() {
        return this.linkedConfig == null
            ? Optional.<ThemeInstance>absent()
            : Optional.of(this.linkedConfig.themeInstance());
    }

    @Override
    public Collection<Zone> zones() {
        // Without a link there are no zones; otherwise all targets of the linked structure that
        // accept shade modifications are returned.
        return this.linkedConfig == null
            ? Collections.<Zone>emptyList()
            : this.linkedConfig.structure().allTargets(Modifiable.ModifiableType.SHADES);
    }

    @Override
    public Optional<ParametricInformation> parametricInformation() {
        // Absent both when unlinked and when the linked configuration reports no parametric
        // information.
        return (this.linkedConfig == null || !this.linkedConfig.hasParametricInformation())
            ? Optional.<ParametricInformation>absent()
            : Optional.of(this.linkedConfig.parametricInformation());
    }
    //endregion

    //region Options
    public boolean displayPrice() {
        // Rooms never show a price; otherwise both the display flag and a stored base price are
        // required. The option-adjusted price from rawPrice plays no part here.
        return !this.isRoom() && this.displayPrice && this.price.isPresent();
    }

    public boolean isRoom() {
        return this.isRoom;
    }

    public boolean isDisplayable() {
        return this.isDisplayable;
    }

    /**
     * Whether there is a datasheet or not.
     * @return True if the datasheet can be accessed for the given furniture.
     */
    final public boolean hasDatasheet() {
        // Requires the catalog-level datasheet switch and excludes rooms.
        return this.catalog().datasheet() && !this.isRoom();
    }

    /** Lazily loaded. */
    public AccessoryConfig accessoryConfig() {
        // Cached after the first call, keyed on this furniture's id and its optional assembly id.
        // If the controller returns null, the lookup repeats on the next call.
        if (this.accessoryConfig == null) {
            this.accessoryConfig = Model.controller().accessoryConfigFor(
                this.id(),
                this.assemblyId
            );
        }
        return this.accessoryConfig;
    }

    /** Lazily loaded. */
    public ShadeConfig shadeConfig() {
        if (this.shadeConfig == null) {
            // Without a dressing id, NO_CONFIG is stored without asking the controller, so the
            // field is never null after the first call.
            this.shadeConfig = this.dressingId.isPresent()
                ? Model.controller().shadeConfigFor(this.dressingId.get())
                : ShadeConfig.NO_CONFIG;
        }
        return this.shadeConfig;
    }

    public int detailsCount() {
        // Counts twelve detail fields that are present. Example: only x, y and weight present
        // gives 3. Overall sizes, excesses, provider, family and subfamily are not counted.
        return 0
            + (this.hasX() ? 1 : 0)
            + (this.hasY() ? 1 : 0)
            + (this.hasZ() ? 1 : 0)
            + (this.hasDiameter() ? 1 : 0)
            + (this.hasVolume() ? 1 : 0)
            + (this.hasWeight() ? 1 : 0)
            + (this.hasMaxLoad() ? 1 : 0)
            + (this.hasSymbols() ? 1 : 0)
            + (this.hasSize() ? 1 : 0)
            + (this.hasColors() ? 1 : 0)
            + (this.hasMaterials() ? 1 : 0)
            + (this.hasParcelCount() ? 1 : 0);
    }

    /**
     * The reference exactly as received, before the selected option can change it.
     */
    public String rawReference() {
        return this.reference;
    }

    @Override
    public String reference() {
        // The selected option is given the raw reference and decides what is reported, so this can
        // differ from rawReference.
        return this.option.selected().reference(this.reference);
    }

    @Override
    public Optional<String> categoriesAsString() {
        // Furniture reports no categories string.
        return Optional.absent();
    }

    @Override
    public void setOptionItemId(Optional<Long> o) {
        // Stored as given; copy() passes the source's value through this setter.
        this.optionItemId = o;
    }

    public Optional<String> shortDescription() {
        return shortDescription;
    }

    public Optional<String> description() {
        return description;
    }

    public Optional<String> url() {
        return url;
    }

    public boolean hasUrl() {
        // A present url still counts only if Paths.isUrl accepts it.
        return url.isPresent() && Paths.isUrl(url.get());
    }

    public int getCommentsNumber() {
        return commentsNumber;
    }

    public float getPopularity() {
        return popularity;
    }

    public long getStructureId() {
        return structureId;
    }

    public Optional<Long> getDressingId() {
        return dressingId;
    }

    public Optional<Long> assemblyId() {
        return assemblyId;
    }

    /**
     * Returns true if the furniture is in some collection.
     * @return True if the furniture is in some collection.
     */
    final public boolean hasCollection() {
        return this.collection.isPresent();
    }

    /**
     * Returns the collection of that furniture.
     * @return The collection of that furniture.
     */
    final public Optional<FCollection> collection() {
        return this.collection;
    }

    final public void setCollection(final Optional<FCollection> collection) {
        this.collection = collection;
    }

    public Optional<BigDecimal> rawPrice(final boolean usingOption) {
        // With usingOption true, the selected option receives the stored price and returns the
        // value to use; with false, the stored price comes back unchanged.
        return usingOption ? this.option.selected().price(this.price) : this.price;
    }

    public Optional<BigDecimal> rawEcotax(final boolean usingOption) {
        // Same choice as rawPrice, applied to the ecotax.
        return usingOption ? this.option.selected().ecotax(this.ecotax) : this.ecotax;
    }

    public boolean hasSymbols() {
        return symbols.isPresent();
    }

    public Optional<String> symbols() {
        return symbols;
    }

    /**
     * Splits the symbols string into one-character strings. Example: "AB" gives ["A", "B"]; absent
     * symbols give an empty list.
     */
    public List<String> symbolsAsList() {
        final List<String> symbolsAsList = Lists.newArrayList();
        if (this.hasSymbols()) {
            int i = 0;
            final String symbols = this.symbols.get();
            while (i < symbols.length()) {
                symbolsAsList.add(String.valueOf(symbols.charAt(i)));
                ++i;
            }
        }
        return symbolsAsList;
    }

    public Optional<BigDecimal> getX() {
        return x;
    }

    /**
     * Calls get() on x, which throws when x is absent, so callers should check hasX first. The
     * unit text comes from Model.instance() only when includeUnit is true.
     */
    public String getXAsString(final boolean includeUnit) {
        return Formats.formatDecimal(
            this.x.get(),
            includeUnit ? Optional.of(
                Model.instance().text(Strings.FURNITURE_DIMENSION_UNIT)
            ) : Optional.<String>absent(),
            1
        );
    }

    public boolean hasX() {
        return getX().isPresent();
    }

    public Optional<BigDecimal> getY() {
        return y;
    }

    /**
     * Same contract as getXAsString: check hasY first, since an absent y throws.
     */
    public String getYAsString(final boolean includeUnit) {
        return Formats.formatDecimal(
            this.y.get(),
            includeUnit ? Optional.of(
                Model.instance().text(Strings.FURNITURE_DIMENSION_UNIT)
            ) : Optional.<String>absent(),
            1
        );
    }

    public boolean hasY() {
        return getY().isPresent();
    }

    public Optional<BigDecimal> getZ() {
        return z;
    }

    /**
     * Same contract as getXAsString: check hasZ first, since an absent z throws.
     */
    public String getZAsString(final boolean includeUnit) {
        return Formats.formatDecimal(
            this.z.get(),
            includeUnit ? Optional.of(
                Model.instance().text(Strings.FURNITURE_DIMENSION_UNIT)
            ) : Optional.<String>absent(),
            1
        );
    }

    public boolean hasZ() {
        return getZ().isPresent();
    }

    /**
     * The overall sizes and the excess values below have no formatting helpers and are not counted
     * by detailsCount.
     */
    public Optional<BigDecimal> getXOverall() {
        return xOverall;
    }

    public Optional<BigDecimal> getYOverall() {
        return yOverall;
    }

    public Optional<BigDecimal> getZOverall() {
        return zOverall;
    }

    public Optional<BigDecimal> getLeftExcess() {
        return leftExcess;
    }

    public Optional<BigDecimal> getFrontExcess() {
        return frontExcess;
    }

    public Optional<BigDecimal> getUpExcess() {
        return upExcess;
    }

    public final Optional<BigDecimal> diameter() {
        return this.diameter;
    }

    /**
     * Throws when the diameter is absent; passes 2 to formatDecimal, where the X, Y and Z
     * formatters pass 1.
     */
    public final String diameterAsString(final boolean includeUnit) {
        return Formats.formatDecimal(
            this.diameter.get(),
            includeUnit ? Optional.of(
                Model.instance().text(Strings.FURNITURE_DIMENSION_UNIT)
            ) : Optional.<String>absent(),
            2
        );
    }

    public boolean hasDiameter() {
        return diameter().isPresent();
    }

    public final Optional<BigDecimal> volume() {
        return this.volume;
    }

    /**
     * Throws when the volume is absent; uses the volume unit text rather than the dimension unit.
     */
    public final String volumeAsString(final boolean includeUnit) {
        return Formats.formatDecimal(
            this.volume.get(),
            includeUnit ? Optional.of(
                Model.instance().text(Strings.FURNITURE_VOLUME_UNIT)
            ) : Optional.<String>absent(),
            2
        );
    }

    public boolean hasVolume() {
        return this.volume().isPresent();
    }

    public final Optional<BigDecimal> weight() {
        return this.weight;
    }

    /**
     * Always appends the weight unit; throws when the weight is absent.
     */
    public final String weightAsStringWithUnit() {
        return Formats.formatDecimal(
            this.weight.get(),
            Optional.of(
                Model.instance().text(Strings.FURNITURE_WEIGHT_UNIT)
            ),
            2
        );
    }

    public boolean hasWeight() {
        return this.weight().isPresent();
    }

    public final Optional<BigDecimal> maxLoad() {
        return this.maxLoad;
    }

    /**
     * Uses the same weight unit as weightAsStringWithUnit, but only when includeUnit is true;
     * throws when absent.
     */
    public final String maxLoadAsString(final boolean includeUnit) {
        return Formats.formatDecimal(
            this.maxLoad.get(),
            includeUnit ? Optional.of(
                Model.instance().text(Strings.FURNITURE_WEIGHT_UNIT)
            ) : Optional.<String>absent(),
            2
        );
    }

    public boolean hasMaxLoad() {
        return this.maxLoad().isPresent();
    }

    public final Optional<String> size() {
        return this.size;
    }

    public boolean hasSize() {
        return this.size().isPresent();
    }

    public final Optional<String> materials() {
        return this.materials;
    }

    public boolean hasMaterials() {
        return this.materials().isPresent();
    }

    public final Optional<String> colors() {
        return this.color;
    }

    public boolean hasColors() {
        return this.color.isPresent();
    }

    public final Optional<String> providerName() {
        return this.providerName;
    }

    public boolean hasProviderName() {
        return this.providerName.isPresent();
    }

    public final Optional<String> family() {
        return this.family;
    }

    public boolean hasFamily() {
        return this.family.isPresent();
    }

    public final Optional<String> subfamily() {
        return this.subfamily;
    }

    public boolean hasSubfamily() {
        return this.subfamily.isPresent();
    }

    public final int parcelCount() {
        // Throws when no parcel count is set; check hasParcelCount first.
        return this.parcelCount.get();
    }

    public boolean hasParcelCount() {
        return this.parcelCount.isPresent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean equalsInternal(final CategoryChild o) {
        // Compares only the current variants, and casts o to Furniture without a check.
        return Comparisons.equal(
            this.currentVariant,
            (
                (Furniture) o
            ).currentVariant
        );
    }

    @Override
    public BigDecimal sortingPrice() {
        // Returns null when there is no base price; the option-adjusted price is not used for
        // sorting.
        return this.price.orNull();
    }

    /**
     * FurnitureTempData.
     * A Temp data struct for Furniture.
     */
    public static class FurnitureTempData extends CategoryChildTempData {
        /**
         * Public mutable holder. Its Optional fields start as null, so they must all be assigned,
         * for example by initAsEmpty, before the struct is passed to the Furniture constructor.
         */
        public String reference;

        public Optional<String> shortDescription;
        public Optional<String> description;
        public Optional<String> url;
        public int commentsNumber;
        public float popularity;

        public long structureId;
        public Optional<Long> dressingId;
        public Optional<Long> assemblyId;
        public Optional<Long> collectionId;
        public Optional<BigDecimal> price;
        public Optional<BigDecimal> ecotax;
        public Optional<String> symbols;
        public Optional<BigDecimal> x;
        public Optional<BigDecimal> y;
        public Optional<BigDecimal> z;
        public Optional<BigDecimal> xOverall;
        public Optional<BigDecimal> yOverall;
        public Optional<BigDecimal> zOverall;

        public Optional<BigDecimal> leftExcess;
        public Optional<BigDecimal> frontExcess;
        public Optional<BigDecimal> upExcess;
        public Optional<BigDecimal> diameter;
        public Optional<BigDecimal> volume;
        public Optional<BigDecimal> weight;
        public Optional<BigDecimal> maxLoad;
        public Optional<String> size;
        public Optional<String> materials;
        public Optional<String> color;
        public Optional<String> providerName;
        public Optional<String> family;
        public Optional<String> subfamily;
        public Optional<Integer> parcelCount;
        /**
         * Created with the struct and never replaced; copy() fills it by merging from a live
         * ParametricConfiguration.
         */
        public final ParametricConfiguration.ParametricTempData parametricTempData
            = new ParametricConfiguration.ParametricTempData();
        public final VolumeCheckerWorkspace.VolumeCheckerWorkspaceTempData volumeCheckerTempData
            = new VolumeCheckerWorkspace.VolumeCheckerWorkspaceTempData();
        public boolean displayPrice;
        public boolean isRoom;
        public boolean isDisplayable;

        @Override
        public final void initAsEmpty() {
            super.initAsEmpty();

            this.reference = "";

            this.shortDescription = Optional.absent();
            this.description = Optional.absent();
            this.url = Optional.absent();
            this.commentsNumber = 0;
            this.popularity = 0;

            this.structureId = -1;
            this.dressingId = Optional.absent();
            this.assemblyId = Optional.absent();
            this.collectionId = Optional.absent();
            this.price = Optional.absent();
            this.ecotax = Optional.absent();
            this.symbols = Optional.absent();
            this.x = Optional.absent();
            this.y = Optional.absent();
            this.z = Optional.absent();
            this.xOverall = Optional.absent();
            this.yOverall = Optional.absent();
            this.zOverall = Optional.absent();
            this.leftExcess = Optional.absent();
            this.frontExcess = Optional.absent();
            this.upExcess = Optional.absent();
            this.diameter = Optional.absent();
            this.volume = Optional.absent();
            this.weight = Optional.absent();
            this.maxLoad = Optional.absent();
            this.size = Optional.absent();
            this.materials = Optional.absent();
            this.color = Optional.absent();
            this.providerName = Optional.absent();
            this.family = Optional.absent();
            this.subfamily = Optional.absent();
            this.parcelCount = Optional.absent();

            this.displayPrice = false;
            this.isDisplayable = false;
            this.isRoom = false;
        }
    }
}
