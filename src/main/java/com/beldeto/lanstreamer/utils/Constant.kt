/*
 * Holds the shared log tag and the Firestore collection name for server documents.
 */
package com.beldeto.lanstreamer.utils

const val TAG = "LANStreamer"

const val collectionServer = "Server"
