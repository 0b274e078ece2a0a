/*
 * Controls a transfer table as a switched accessory. Its decoder vendor, connection set and
 * connected state are kept as decoder properties. Track selections are turned into switch
 * addresses in `getStateFor`, and reported addresses are turned back into tracks in `createNode`.
 * The address layout depends on the vendor: a known vendor addresses tracks directly, while an
 * unknown one steps through them using the owner state and an optional direction address.
 */
package app.signal;

import app.layout.model2.AccessoryOutputType;
import app.layout.model2.AccessoryState3;
import app.layout.model2.AccessoryState6;
import app.layout.model2.Address;
import app.layout.model2.Address4;
import app.layout.model2.ConnectionSet2;
import app.layout.model2.DecoderProperty;
import app.layout.model2.DecoderVendor;
import app.layout.model2.DeviceType;
import app.layout.model2.Indicator;
import app.layout.model2.Layout;
import app.layout.model2.LeveledSoundState;
import app.layout.model2.ObjectType;
import app.layout.model2.TableType;
import app.layout.model2.TransferTable;

public class TransferTableModule
	extends SignalBase2
	implements Layout
{
	public TransferTableModule(String uuid, String desc, TransferTable transferTable,
		DecoderVendor decoder)
	{
		super(uuid, desc, transferTable);

		storeValue(DecoderProperty.TRANSFER_TABLE_DECODER, decoder);
		storeValue(DecoderProperty.TRANSFER_TABLE_CONNECTIONS, ConnectionSet2.DEFAULT);
		// With an unknown decoder the connected state starts as RED rather than NONE.
		storeValue(DecoderProperty.CONNECTED_STATE,
			decoder.isKnown() ? AccessoryState3.NONE : AccessoryState3.RED);
	}

	@Override
	public final ObjectType getNodeAt(int track)
	{
		return TransferTable.fromSigned(track);
	}

	@Override
	public final DeviceType getType()
	{
		return DeviceType.TRANSFER_TABLE;
	}

	@Override
	public final Indicator getIndicator()
	{
		return TableType.TRANSFER_TABLE;
	}

	@Override
	public final Class<? extends ObjectType> getNodeType()
	{
		return TransferTable.class;
	}

	@Override
	public final void setOwner(AccessoryState3 client)
	{
		putValue(DecoderProperty.CONNECTED_STATE, client);
	}

	@Override
	public final TransferTable getHead()
	{
		return (TransferTable) super.getSignalDefinition();
	}

	@Override
	public LeveledSoundState getTypeInfo()
	{
		return getTail();
	}

	@Override
	public final TransferTable getTail()
	{
		return (TransferTable) super.getTypeInfo();
	}

	@Override
	public final DecoderVendor count()
	{
		return getValue2(DecoderProperty.TRANSFER_TABLE_DECODER, DecoderVendor.class);
	}

	@Override
	public final void setIndex(int index)
	{
		// Does nothing when the index is already the current track or lies outside the connection
		// set's capacity.
		int oldState = getHead().getCount();
		if(index == oldState)
			return;

		ConnectionSet2 entry = getOptions();
		int trackCount = entry.capacity();
		if(index >= 0 && index < trackCount)
		{
			ObjectType node = TransferTable.ofActive(index);
			switchToState(node);
		}
	}

	@Override
	public final void setEntry(ConnectionSet2 entry)
	{
		putValue(DecoderProperty.TRANSFER_TABLE_CONNECTIONS, entry);
	}

	@Override
	public final AccessoryState3 getOwner2()
	{
        return getValue2(DecoderProperty.CONNECTED_STATE, AccessoryState3.class);
	}

	@Override
	public final ConnectionSet2 getOptions()
	{
        return getValue2(DecoderProperty.TRANSFER_TABLE_CONNECTIONS, ConnectionSet2.class);
	}

	/**
	 * Builds the switch address state that selects the given track,
	 * or returns null if there is no switch state or the node is no transfer table track.
	 */
	@Override
	public final Address getStateFor(ObjectType node)
	{
		Address swState = getSwitchState();
		if(swState != null && node instanceof TransferTable)
		{
			int swAddr = swState.getNumber();
			TransferTable node2 = (TransferTable) node;
			int state = node2.getCount();
			DecoderVendor vendor = count();
			if(vendor.isKnown())
			{
				if(vendor == DecoderVendor.RSLX)
				{
					int pinLess = vendor.getValue();
					// Keeps the low six bits of the track number, so track 70 becomes 6.
					return Address.prependBits(swAddr, 0xc0 | (state & 0x3f), pinLess, null);
				}
				else
				{
					AccessoryOutputType indicator = getStateObject();
					// Picks the address entry that holds this track. Example: with a capacity of
					// 2, track 5 uses offset 2; the `max` keeps a capacity of 0 from dividing by
					// zero.
					int offset = state / Math.max(indicator.getCapacity(), 1);
					Address4 addrState = swState.getAt(offset);
					if(indicator.hasWideAddress())
					{
						// even tracks use RED, odd tracks GREEN
						AccessoryState3 pin = ((state % 2) == 0
							? AccessoryState3.RED : AccessoryState3.GREEN);
						addrState =  addrState != null ? addrState.withDirection(pin)
							: Address4.of(swAddr + offset, pin);
					}
					else if(addrState == null)
						addrState = Address4.of(swAddr + offset, AccessoryState3.NONE);
					// If there is no entry at that offset, one is made at the base address plus
					// the offset.
					return Address.single(addrState);
				}
			}
			else
			{
				int currentState = getHead().getCount();
				AccessoryState3 owner = getOwner2();
				// Only a move to a different, active track sends the owner state; otherwise the
				// opposite of the owner state is sent.
				if(currentState != state
					&& node2.isActive())
				{
					Address track = Address.of(swAddr, owner);
					Address addrVals = swState.getTail();
					if(addrVals != null)
					{
						// With a second address present, GREEN marks a move to a higher track and
						// RED a move to a lower one, and it is prepended before the owner address.
						AccessoryState3 pin = (currentState < state
							? AccessoryState3.GREEN : AccessoryState3.RED);
						track = Address.prepend(addrVals.getNumber(), pin, track);
					}
					return track;
				}
				else
					return Address.of(swAddr, owner.opposite());
			}
		}
		return null;
	}

	/**
	 * Maps a switch address entry and its direction to a transfer table track.
	 */
	@Override
	public final ObjectType createNode(int entry, AccessoryState3 client, boolean newest)
	{
		DecoderVendor decoderType = count();
		if(decoderType.isKnown())
		{
			Address swState = getSwitchState();
			// Only known decoders with wide addressing can be decoded; everything else gives
			// `AccessoryState6.NO`.
			if(swState != null && getStateObject().hasWideAddress())
			{
				ConnectionSet2 conns = getOptions();
				int tables = conns.capacity();
				int position = swState.indexOf(entry);
				if(position >= 0)
				{
					// Each address entry covers two tracks, RED even and GREEN odd. Example: entry
					// position 2 with GREEN gives track 5, which is clamped to capacity minus one,
					// so 3 with four tracks.
					int state = position << 1;
					if(client.isGreen())
						++state;
					return TransferTable.of(Math.min(state, --tables), false);
				}
			}
		}
		return AccessoryState6.NO;
	}
}
