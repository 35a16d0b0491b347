/*
 * Models a PGP user attribute as one user-attribute entity packet plus a list of JPEG image
 * wrappers kept in step with its subpackets. synchronizeImages rebuilds that list from subpackets
 * of type 1 with image format 1, while addImage and removeImage change both lists together,
 * linking each wrapper to its subpacket through FUserAttrSubpacket. Two attributes compare equal
 * when their subpacket counts match and each subpacket of this one has a match in the other.
 * Instances are made through create, which calls a static factory through a procedure variable.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElPGPUserAttr extends TElPGPCustomUser
{
	protected TElPGPUserAttrEntity FPacket = new TElPGPUserAttrEntity();
	
	protected ArrayList FJpegImages = new ArrayList();
	
	@Override
	protected boolean isValidSignature(TElPGPSignature Signature)
	{
		boolean result = false;
		result = true;
		return result;
	}
	
	@Override
	protected boolean compare(TElPGPCustomUser Source)
	{
		boolean result = false;
		int i = 0;
		int j = 0;
		boolean found = false;
		result = false;
		// Example: two empty packets give true, since found stays true when the loop never runs. A
		// match is not used up, so {A,A} against {A,B} also gives true.
		if ((Source instanceof TElPGPUserAttr) && (((TElPGPUserAttr) Source).FPacket.getSubpackets().getCount() == FPacket.getSubpackets().getCount()))
		{
			found = true;
			outerLoop:
			for (int _to = FPacket.getSubpackets().getCount() - 1, i__ = 0; i__ <= _to; i__ += 1)
			{
				i = i__;
				found = false;
				innerLoop:
				for (int _to_1 = ((TElPGPUserAttr) Source).FPacket.getSubpackets().getCount() - 1, j__ = 0; j__ <= _to_1; j__ += 1)
				{
					j = j__;
					if (((TElPGPUserAttrSubpacket) FPacket.getSubpackets().getItem(i)).compare(((TElPGPUserAttrSubpacket) ((TElPGPUserAttr) Source).FPacket.getSubpackets().getItem(j))))
					{
						found = true;
						break innerLoop;
					}
				}
				if (!found)
				{
					break outerLoop;
				}
			}
			result = found;
		}
		return result;
	}
	
	protected final void clearJpegImages()
	{
		int i = 0;
		for (int _to = FJpegImages.getCount() - 1, i__ = 0; i__ <= _to; i__ += 1)
		{
			i = i__;
			// Each wrapper is freed and its slot nulled before the list itself is emptied.
			if (FJpegImages.getItem(i) != null)
			{
				((TElPGPJpegImage) FJpegImages.getItem(i)).Free();
				FJpegImages.setItem(i, null);
			}
		}
		FJpegImages.clear();
	}
	
	protected final void synchronizeImages()
	{
		int i = 0;
		TElPGPJpegImage JpegImage = null;
		// Old wrappers are discarded first, so a rebuild never keeps stale images.
		clearJpegImages();
		for (int _to = FPacket.getSubpackets().getCount() - 1, i__ = 0; i__ <= _to; i__ += 1)
		{
			i = i__;
			if ((((TElPGPUserAttrImageSubpacket) FPacket.getSubpackets().getItem(i)).getSubpacketType() & 0xFF) == 1)
			{
				if ((((TElPGPUserAttrImageSubpacket) FPacket.getSubpackets().getItem(i)).getImageFormat() & 0xFF) == 1)
				{
					// Image indexes count only matching subpackets, so image 0 need not be
					// subpacket 0.
					JpegImage = new TElPGPJpegImage((TElPGPUserAttrImageSubpacket) FPacket.getSubpackets().getItem(i));
					FJpegImages.add(JpegImage);
				}
			}
		}
		JpegImage = null;
	}
	
	public final TElPGPJpegImage getImage(int Index)
	{
		TElPGPJpegImage result = null;
		// An index outside the list yields null instead of an exception.
		if ((Index >= 0 && Index <= FJpegImages.getCount() - 1))
		{
			result = (TElPGPJpegImage) FJpegImages.getItem(Index);
		}
		else
		{
			result = null;
		}
		return result;
	}
	
	public final void setImage(int Index, TElPGPJpegImage Value)
	{
		// Out-of-range indexes are ignored; Value's contents go into the wrapper already stored,
		// which stays the same object.
		if ((Index >= 0 && Index <= FJpegImages.getCount() - 1))
		{
			((TElPGPJpegImage) FJpegImages.getItem(Index)).assign(Value);
		}
	}
	
	@Override
	public void Destroy()
	{
		// Images go first, before the packet and the list that holds them are freed.
		clearJpegImages();
		Object[] packetRef = new Object[] {FPacket};
		SBUtils.freeAndNil(packetRef);
		FPacket = (TElPGPUserAttrEntity) packetRef[0];
		Object[] imagesRef = new Object[] {FJpegImages};
		SBUtils.freeAndNil(imagesRef);
		FJpegImages = (ArrayList) imagesRef[0];
		super.Destroy();
	}
	
	@Override
	public void assign(TElPGPCustomUser Source)
	{
		// The base copy runs before the type check, so a wrong Source type throws only after that
		// copy is done.
		super.assign(Source);
		if (Source instanceof TElPGPUserAttr)
		{
			FPacket.assign(((TElPGPUserAttr) Source).FPacket);
		}
		else
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		// The image list is rebuilt from the newly copied subpackets.
		synchronizeImages();
	}
	
	@Override
	public void assignTo(TElPGPCustomUser Dest)
	{
		super.assignTo(Dest);
		if (Dest instanceof TElPGPUserAttr)
		{
			((TElPGPUserAttr) Dest).assign(this);
		}
		else
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
	}
	
	public final int addImage(TElPGPJpegImage Image)
	{
		int result = 0;
		TElPGPUserAttrImageSubpacket Subpacket = null;
		TElPGPJpegImage JpegImage = null;
		// The caller's Image is copied into a new wrapper, so the argument is not stored in the
		// list.
		JpegImage = new TElPGPJpegImage();
		JpegImage.assign(Image);
		Subpacket = new TElPGPUserAttrImageSubpacket();
		// These values match the filter in synchronizeImages, so a rebuild keeps this image.
		Subpacket.setHeaderVersion((byte) 1);
		Subpacket.setSubpacketType((byte) 1);
		Subpacket.setImageFormat((byte) 1);
		Subpacket.setImageData(JpegImage.FJpegData);
		JpegImage.FUserAttrSubpacket = Subpacket;
		// Returns the new image's position; with two images already present the result is 2.
		result = FJpegImages.add(JpegImage);
		FPacket.getSubpackets().add(Subpacket);
		JpegImage = null;
		Subpacket = null;
		return result;
	}
	
	public final boolean removeImage(int Index)
	{
		boolean result = false;
		int Item = 0;
		result = false;
		if ((Index >= 0 && Index <= FJpegImages.getCount() - 1))
		{
			// The subpacket is located by the reference its wrapper holds; if it is not in the
			// packet, nothing is removed and false is returned.
			Item = FPacket.getSubpackets().indexOf(getImage(Index).FUserAttrSubpacket);
			if (Item >= 0)
			{
				((TElPGPUserAttrSubpacket) FPacket.getSubpackets().getItem(Item)).Free();
				FPacket.getSubpackets().removeAt(Item);
				getImage(Index).Free();
				FJpegImages.removeAt(Index);
				result = true;
			}
		}
		return result;
	}
	
	public final void clearImages()
	{
		// Removes from the front until the list is empty.
		while (imageCount() > 0)
		{
			removeImage(0);
		}
	}
	
	public final int imageCount()
	{
		int result = 0;
		result = FJpegImages.getCount();
		return result;
	}
	
	public TElPGPTrust getTrust()
	{
		TElPGPTrust result = null;
		result = super.FTrust;
		return result;
	}
	
	public static TElPGPUserAttr create__fpcvirtualclassmethod__(Class cls)
	{
		TElPGPUserAttr result = null;
		// cls is not used; a plain TElPGPUserAttr is always returned.
		result = new TElPGPUserAttr(); 
		return result;
	}
	
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class<?>[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}
		
		public CreateProcVar()
		{
			super();
		}
		
		public final TElPGPUserAttr invoke()
		{
			TElPGPUserAttr result = null;
			Object[] args = {};
			result = (TElPGPUserAttr) invokeObjectFunc(args);
			return result;
		}
		
	}
	
	public static TElPGPUserAttr create(Class cls)
	{
		CreateProcVar proc = new CreateProcVar();
		TElPGPUserAttr inst = null;
		// Binds a procedure variable to the static factory above, then invokes it with no
		// arguments.
		new CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] {java.lang.Class.class}).fpcDeepCopy(proc);
		inst = proc.invoke();
		return inst;
	}
	
	
	
	static
	{
		TElPGPUserAttr.fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
}
