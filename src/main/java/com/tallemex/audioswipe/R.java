package com.tallemex.audioswipe;

public final class R {
	public static final class raw {
		public static final int idt_unimagcfg_default = 2131034115;
	}
}
