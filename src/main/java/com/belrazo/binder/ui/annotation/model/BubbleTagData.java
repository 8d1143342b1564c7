package com.belrazo.binder.ui.annotation.model;

/**
 * Data of an audio bubble, passed between the annotation view and the page control while a
 * bubble is created or edited. The page control owns its content.
 */
public class BubbleTagData {
}
