/* A small stand-in for the SectionedRecyclerViewAdapter library, written for this app: only the members it calls. */
package io.github.luizgrp.sectionedrecyclerviewadapter

/** The kind of Section that the app's sections extend. */
abstract class StatelessSection(sectionParameters: SectionParameters?) : Section(sectionParameters)
