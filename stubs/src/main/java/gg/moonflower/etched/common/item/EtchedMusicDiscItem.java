// Stand-in for Etched's etched music disc.
package gg.moonflower.etched.common.item;

import gg.moonflower.etched.api.record.PlayableRecord;

import net.minecraft.world.item.Item;

public class EtchedMusicDiscItem extends Item implements PlayableRecord {}
