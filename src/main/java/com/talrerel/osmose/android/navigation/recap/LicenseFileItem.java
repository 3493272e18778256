/*
 * Recap entry for a license file, holding its name and size at an order the caller chooses.
 */
package com.talrerel.osmose.android.navigation.recap;

/**
 * Represent a license file item of the recap.
 */
public class LicenseFileItem extends RecapItem {

    public final String fileName;
    public final int size;

    public LicenseFileItem(int order, String fileName, int size) {
        super(RecapItem.RecapItemType.LICENSE_FILE, order);
        this.fileName = fileName;
        this.size = size;
    }

    @Override public boolean equals(final Object other) {
        // Equality adds only fileName to the base type and order, so two items that differ only in
        // size are equal.
        if (!super.equals(other) || (other == null || other.getClass() != LicenseFileItem.class)) return false;

        LicenseFileItem otherLicenseFileItem = (LicenseFileItem) other;

        return fileName.equals(otherLicenseFileItem.fileName);
    }

    @Override public int hashCode() {
        int result;
        result = super.hashCode();
        // Size is left out here as in equals, so equal items hash alike.
        result = 31 * result + fileName.hashCode();
        return result;
    }
}
