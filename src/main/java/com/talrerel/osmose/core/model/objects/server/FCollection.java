/*
 * Models a serializable collection whose identity is its numeric id: equals, hashCode, compareTo
 * and the fileable info are all derived from it. Construction copies every value out of a mutable
 * CollectionTempData holder. The photo is the only field that can change afterwards, and it starts
 * absent.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;

public class FCollection implements PhotoableSingle, Serializable, Comparable<FCollection> {

    private final long id;
    private final String name, reference;
    private final Optional<String> observation, technicalInformation, technicalDescription, style;
    private final Optional<Long> providerId;
    private final Optional<String> providerName, designerName, congres;
    private final boolean isActive, isWebSendingEnabled;
    /**
     * Starts absent and is not set by the constructor. It changes only through setPhoto, so a
     * photo must be attached after construction.
     */
    private Optional<Photo> photo = Optional.absent();

    /**
     * Copies each field from data, so later changes to the holder do not reach this object. A
     * holder Optional left unset is copied as null rather than as absent.
     */
    public FCollection( final CollectionTempData data ) {
        this.id                   = data.id;
        this.name                 = data.name;
        this.reference            = data.reference;
        this.observation          = data.observation;
        this.technicalInformation = data.technicalInformation;
        this.technicalDescription = data.technicalDescription;
        this.style                = data.style;
        this.providerId           = data.providerId;
        this.providerName         = data.providerName;
        this.designerName         = data.designerName;
        this.congres              = data.congres;
        this.isActive             = data.isActive;
        this.isWebSendingEnabled  = data.isWebSendingEnabled;
    }

    public long id() {
        return this.id;
    }

    public String name() {
        return this.name;
    }

    public String reference() {
        return this.reference;
    }

    public Optional<String> observation() {
        return this.observation;
    }

    public Optional<String> technicalInformation() {
        return this.technicalInformation;
    }

    public Optional<String> technicalDescription() {
        return this.technicalDescription;
    }

    public Optional<String> style() {
        return this.style;
    }

    public Optional<Long> providerId() {
        return this.providerId;
    }

    public Optional<String> providerName() {
        return this.providerName;
    }

    public Optional<String> designerName() {
        return this.designerName;
    }

    public Optional<String> congres() {
        return this.congres;
    }

    public boolean isActive() {
        return this.isActive;
    }

    public boolean isWebSendingEnabled() {
        return this.isWebSendingEnabled;
    }

    @Override
    public Optional<Photo> photo() {
        return this.photo;
    }

    @Override
    public void setPhoto( final Optional<Photo> photo ) {
        this.photo = photo;
    }

    /**
     * Pairs the collection fileable type with this id, so a collection with id 42 yields
     * (FILEABLE_TYPE_COLLECTION, 42).
     */
    @Override
    public Pair<FileableType, Long> getFileableInfo() {
        return new Pair<>(FileableType.FILEABLE_TYPE_COLLECTION, this.id());
    }

    @Override
    public boolean equals( final Object obj ) {
        // Compares only the id and requires the exact class, so an instance of a subclass is never
        // equal to an FCollection with the same id.
        return obj != null && obj.getClass() == FCollection.class && ( (FCollection) obj ).id == this.id;
    }

    @Override
    public int hashCode() {
        // Casting keeps only the low 32 bits. Ids 1 and 4294967297 therefore share hash 1 but are
        // not equal, which is allowed.
        return (int) id;
    }

    @Override
    public int compareTo( final FCollection other ) {
        // Orders by ascending id, which agrees with equals for the exact class.
        return ( Long.valueOf(id) ).compareTo(other.id);
    }

    /**
     * Mutable holder with public fields that the caller fills before passing it to the
     * constructor. Fields left unset stay 0, false or null.
     */
    public static class CollectionTempData {

        public long id;
        public String name, reference;
        public Optional<String> observation, technicalInformation, technicalDescription, style;
        public Optional<Long> providerId;
        public Optional<String> providerName, designerName, congres;
        public boolean isActive, isWebSendingEnabled;
    }
}
