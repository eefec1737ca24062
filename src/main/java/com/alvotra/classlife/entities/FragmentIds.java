package com.alvotra.classlife.entities;

/**
 * Identifiers for the screens of the battle invite flow.
 */
public enum FragmentIds {
	
	//		list of eligible users for battle
	inviteMain,
	
//		gallery preview with selected image and available  images
	prepareInvite,
	
//		enlarged image preview as desk
	previewBoard;

}
