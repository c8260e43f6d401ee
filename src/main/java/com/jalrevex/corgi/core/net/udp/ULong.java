/*
 * Holds an unsigned 64-bit value as two 32-bit halves stored in longs. It serves as a 64-bit bit
 * set, where offsets 0–31 address the low half and 32–63 the high half, and as a counter that
 * wraps from all ones to zero. Shifts carry bits between the halves and mask each half back to 32
 * bits.
 */
package com.jalrevex.corgi.core.net.udp;

/***
 * 模拟全部使用无符号变量
 */
public class ULong
{
	private long lowU32;
	private long highU32;

	public ULong()
	{
		this.lowU32 = 0;
		this.highU32 = 0;
	}

	public ULong(ULong init)
	{
		if (init == null)
		{
			this.lowU32 = 0;
			this.highU32 = 0;
		} else
		{
			this.lowU32 = init.getLowU32();
			this.highU32 = init.getHighU32();
		}
	}

	public ULong(long LowU32, long HighU32)
	{
		this.lowU32 = LowU32;
		this.highU32 = HighU32;
	}

	@Override
	public int hashCode()
	{
		// Combines both halves, so equal values hash alike.
		return (int) (this.lowU32 * 31 + this.highU32);
	}

	public void copy(ULong input)
	{
		this.lowU32 = input.lowU32;
		this.highU32 = input.highU32;
	}

	public boolean contains(long offset)
	{
		long bit;
		if (offset < 32)
		{
			bit = 1L << offset;
			if ((lowU32 & bit) == bit)
			{
				return true;
			}
			return false;
		} else
		{
			// For example offset 40 tests bit 8 of the high half.
			bit = 1L << (offset - 32);
			if ((highU32 & bit) == bit)
			{
				return true;
			}
			return false;
		}
	}

	/***
	 * 将某个位置的值，置1
	 * 
	 * @param offset
	 */
	public void or(long offset)
	{
		long bit;
		if (offset < 32)
		{
			bit = 1L << offset;
			lowU32 |= bit;
		} else
		{
			bit = 1L << (offset - 32);
			this.highU32 |= bit;
		}
	}

	/***
	 * 将某个位置的值置0
	 * 
	 * @param offset
	 */
	public void clear(long offset)
	{
		long bit;
		if (offset < 32)
		{
			bit = 1L << offset;
			lowU32 &= ~bit;
		} else
		{
			bit = 1L << (offset - 32);
			this.highU32 &= ~bit;
		}
	}

	public void shift(long offset, boolean isRight)
	{
		if (offset < 32)
		{
			// Bits carry across the halves, and each half keeps only its 32 bits.
			if (isRight)
			{
				// Example: low=0x1, high=0x1, shift right by 1 gives low=0x80000000, high=0.
				this.lowU32 = (this.lowU32 >> offset | this.highU32 << (32 - offset)) & 0xFFFFFFFFL;
				this.highU32 >>= offset;
			} else
			{
				this.highU32 = (this.highU32 << offset | this.lowU32 >> (32 - offset)) & 0xFFFFFFFFL;
				this.lowU32 = (this.lowU32 << offset) & 0xFFFFFFFFL;
			}
		} else
		{
			if (isRight)
			{
				// Shifting by 32 or more moves a whole half across. Right moves high into low
				// and clears high; left moves low into high and clears low.
				this.lowU32 = this.highU32 >> (offset - 32);
				this.highU32 = 0;
			} else
			{
				this.highU32 = (this.lowU32 << (offset - 32)) & 0xFFFFFFFFL;
				this.lowU32 = 0;
			}
		}
	}

	public static ULong zero()
	{
		return new ULong();
	}

	public ULong inc()
	{
		if (this.lowU32 == 0xFFFFFFFFL)
		{
			if (this.highU32 == 0xFFFFFFFFL)
			{
				this.highU32 = 0;
				this.lowU32 = 0;
			} else
			{
				this.highU32++;
				this.lowU32 = 0;
			}
		} else
		{
			this.lowU32++;
		}
		return this;
	}

	@Override
	public boolean equals(Object obj)
	{

		if (obj.getClass() != ULong.class)
		{
			return false;
		}

		ULong other = (ULong) obj;
		if (this.lowU32 == other.lowU32 && this.highU32 == other.highU32)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public long getLowU32()
	{
		return lowU32;
	}

	public long getHighU32()
	{
		return highU32;
	}

	@Override
	public String toString()
	{
		// Joins the two halves' decimal strings; high 1 and low 5 give "15".
		String tmp = Long.toString(this.highU32);
		tmp += Long.toString(this.lowU32);
		return tmp;
	}

	/**
	 * Computes (high·2³² + low) mod param by reducing the high half first, so no 64-bit overflow
	 * occurs. Example: high=1, low=5, param=7: 1·2³² mod 7 is 4, 5 mod 7 is 5, and (4+5) mod 7
	 * gives 2. A negative param returns 0.
	 */
	public int mod(int param)
	{
		if (param < 0)
		{
			return 0;
		}
		long remainder = 0;
		if (this.highU32 == 0)
		{

		} else
		{
			remainder = this.highU32 % param;
			if (remainder != 0)
			{
				remainder <<= 32;
				remainder %= param;
			}
		}
		int lowRemainder = (int) (this.lowU32 % param);
		remainder += lowRemainder;
		remainder %= param;
		return (int) remainder;
	}
}
