package com.draviria.view.interfac;

/**
 * Implemented by activities that pass themselves to ViewUtils.showPhotoPopupWindow; the chosen
 * entry calls one of these.
 */
public interface IPhotoListener {
	/**
	 * Called for the take-photo entry; the other method is called for the gallery entry.
	 */
	void doTakePhoto();

	void doPickPhotoFromGallery();
}
