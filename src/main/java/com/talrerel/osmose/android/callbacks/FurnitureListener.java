/*
 * Five furniture callbacks: toggling and checking carry a recursive flag, adding and removing take
 * only the furniture, and one receives a selected ServerCapture.
 */
package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;

public interface FurnitureListener
{
  void onFurnitureToggled(Furniture furniture, boolean recursive);
  void onCaptureSelected(ServerCapture capture);
  void onFurnitureAdded(Furniture furniture);
  void onFurnitureChecked(Furniture furniture, boolean recursive);
  void onFurnitureRemoved(Furniture furniture);
}
