package net.welnebex.android.service;

/** HTTP verb of a RestRequest. */
public enum RestAction {
	POST, GET
}
