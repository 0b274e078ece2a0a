package app.diagram.view;

import app.board.item.Direction;

public abstract class CellRing {
	// perimeter cells run clockwise from the top-left corner;
	// cells are relative to the object's centre, where sign is negative at left/top
	private final Rect2 owner;
	
	public CellRing(Rect2 owner){
		this.owner=owner;
	}
	
	/**
	 * Pushes apart equal neighbours in a circular list of positions taken modulo modulus, so the
	 * last entry is compared with the first. Entries must be below modulus; negative ones are not
	 * counted.
	 */
	static protected void resolveDuplicates(int[] pos, int modulus){
		final int size=pos.length;
		if(size<2)
			return;
		// count values
		int[] count=new int[modulus];
		int a, b, i;
		for(i=0; i<size; i++){
			a=pos[i];
			if(a>=0)
				count[a]++;
		}
		for(a=0; a<size; a++){
			b=(a+1)%size;
			final int curVal=pos[a];
			if(curVal==pos[b]){
				int p=(a+size-1)%size;
				int n=(b+1)%size;
				int lower=(curVal-1+modulus)%modulus;
				final int upper=(curVal+1)%modulus;

				// a and b are equal: move them or their neighbouring runs apart
				if(pos[n]==curVal){
					do {
						pos[n]=upper;
						n=(n+1)%size;
					} while(pos[n]==curVal);
					pos[a]=lower;

					while(pos[p]==lower){
						lower=(lower-1+modulus)%modulus;
						pos[p]=lower;
						p=(p-1+size)%size;
					}
				} else if(pos[p]!=lower){
					pos[a]=lower;
				} else {
					pos[b]=upper;
				}
			}
		}
	}
	
	static protected Point[] permuteCells(final int[] idx, final Point[] src){
		final int size=idx.length;
		Point[] move=new Point[size];
		for(int i=0; i<size; i++)
			move[i]=src[idx[i]];
		
		return move;
	}
	
	/**
	 * Corners sit at half width and half height from the centre, with edge cells at half-unit
	 * offsets; width 2, height 1 gives top cells at x -0.5 and 0.5.
	 */
	static protected Point[] perimeterCells(int width, int height){
		final double wide=(width)/2d;
		final double high=(height)/2d;
		int z=0;
		int i;
		
		Point[] cells=new Point[perimeterSize(width, height)];
		// top-left corner
		double py=-high;
		double px=-wide;
		
		cells[z++]=new Point(px, py, Direction.NORTH_WEST);
		// top edge
		for(i=0; i<width; i++)
			cells[z++]=new Point(px+0.5+i, py, Direction.NORTH);
		cells[z++]=new Point(wide, py, Direction.NORTH_EAST);
		// east edge
		for(i=0; i<height; i++)
			cells[z++]=new Point(wide, py+0.5+i, Direction.EAST);
		cells[z++]=new Point(wide, high, Direction.SOUTH_EAST);
		// bottom edge, right to left
		for(i=0; i<width; i++)
			cells[z++]=new Point(wide-0.5-i, high, Direction.SOUTH);
		cells[z++]=new Point(px, high, Direction.SOUTH_WEST);
		// west edge, bottom up
		for(i=0; i<height; i++)
			cells[z++]=new Point(px, high-0.5-i, Direction.WEST);
		
		return cells;
	}

	/**
	 * One cell per unit of each edge plus four corners; 3 by 2 gives 14.
	 */
	static protected int perimeterSize(int width, int height){
		return 2*(width+height)+4;
	}
	
}
