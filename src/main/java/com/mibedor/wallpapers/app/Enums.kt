/*
 * Screen targets for navigation and the kinds of deferred action, each with a None value.
 */
package com.mibedor.wallpapers.app

enum class Destination { Main, Viewer, Crop, None }

/** The action that runs once an ad reports back. */
enum class RewardedType { None, NextScreen, SetAsWallpaper, SetCroppedAsWallpaper, SaveToGallery, SaveCroppedToGallery }
