import javax.microedition.lcdui.Graphics;

/**
 * RayRenderer computes and draws a fan of "rays" from a center point.
 * <p>
 * The class precomputes the border edge segments covered by the rays and
 * the gaps between them, and then provides a draw method which paints the
 * shape into a clipped area of the provided {@link Graphics} object.
 * Use {@link #setup(int,int,int,int,int,int,int,int,int,int)} to configure
 * then call {@link #draw(Graphics)} to render.
 */
public final class RayRenderer
{
  public int centerX, centerY;
  public boolean filled;
  // angular arrays for each rendered ray segment
  public int[] startAngles, rayLengths, rayFlags;
  public int segmentCount, angleOffset;
  // runtime color array: [background r,g,b, ray r,g,b]
  public int[] colors;

  // Temporary endpoint coordinates and current computed side while building
  public int curX, curY, curSide;

  // Clipping rectangle for drawing within the target Graphics
  public int clipX, clipY, clipWidth, clipHeight;

  // Edge lists describing the outline of the filled polygon
  public int[] edgeLengths, edgeFlags, sideEdgeCounts = new int[4];

  public int edgeCount;
  // Starting side and starting coordinates of the outline
  public int startSide, startX, startY;


  public RayRenderer(int xStart, int yStart, int width, int height)
  {
    /* Class constructor method */

    clipX=xStart;
    clipY=yStart;
    clipWidth=width;
    clipHeight=height;
  }

  /**
   * Configure the rays: center point, angular width of each ray and of the
   * gap after it, then the ray color and the background color.
   */
  public final void setup( int originX, int originY, int rayAngle, int gapAngle,
                           int col1Red, int col1Green, int col1Blue,
                           int col0Red, int col0Green, int col0Blue)
  {
    // Integer division drops leftover degrees, and a zero rayAngle + gapAngle throws
    // ArithmeticException. With ray 20 and gap 30 there are seven segments covering 350 degrees,
    // and the first ray starts at 10.
    segmentCount = 360 / (rayAngle + gapAngle);
    startAngles = new int[segmentCount];
    rayLengths = new int[segmentCount];
    rayFlags = new int[segmentCount];
    // Precompute angular boundaries for each ray segment
    int idx = 360;
    // Filled from the last index down so start angles rise with the index: 10, 60, ..., 310 in the
    // example above.
    for (int i = segmentCount;i != 0;)
    {
      idx -= rayAngle + gapAngle;
      rayFlags[--i] = 1;
      rayLengths[i] = rayAngle;
      startAngles[i] = idx;
    }
    colors = new int[] {col0Red, col0Green, col0Blue,
                        col1Red, col1Green, col1Blue};
    filled = true;
    centerX = originX;
    centerY = originY;
    // Allocate edge lists sized for the maximum possible number of edges
    edgeLengths = new int[ (segmentCount << 1) + 4];
    edgeFlags = new int[edgeLengths.length];
    // Build the polygon outline used for filling.
    buildOutline();
  }

  /**
   * Compute the other endpoint of a ray at the specified angle and
   * determine which side of the clipping rectangle it intersects.
   */
  private void computeEndpoint(int angle)
  {
    /* Compute the other end of a ray */

    // Normalize angle into [0,360)
    angle = angle % 360;
    // Angles run clockwise from straight up: 0 meets the top (side 0), 90 the right (1), 180 the
    // bottom (2) and 270 the left (3).
    if (angle < 0)
    {
      angle += 360;
    }
    // Check axis-aligned cases first to avoid divisions
    if (angle == 90)
    {
      // 90 degrees -> right side intersection at the center's height
      curSide = 1;
      curX = clipWidth - 1;
      curY = centerY;
      return;
    }
    else if (angle == 270)
    {
      // 270 degrees -> left side intersection at the center's height
      curSide = 3;
      curX = 0;
      curY = centerY;
      return;
    }
    else
    if (angle >= 90 && angle <= 270)
    {
      // Angle points into the lower half: intersect with the bottom edge
      curX = centerX + MathUtil.tanScaled(clipHeight - centerY, angle);
      // 90 and 270 returned above, so the ray points downward here. A bottom crossing outside the
      // width means the ray leaves through a side first.
      if (curX >= clipWidth)
      {
        curSide = 1;
        // Similar triangles scale the overshoot back to the right edge. With centre (50,50), a
        // 100x100 clip and curX 150: 50*50/100 = 25, so curY is 75.
        curY = ((clipWidth - centerX) * (clipHeight - centerY)) / (curX - centerX);
        curY += centerY;
        curX = clipWidth - 1;
        return;
      }
      else if (curX < 0)
      {
        curSide = 3;
        curY = (centerX * (clipHeight - centerY)) / (centerX - curX);
        curY += centerY;
        curX = 0;
        return;
      }
      curSide = 2;
      curY = clipHeight - 1;
      return;
    }
    else
    {
      // Likewise compute for the upper half and the top edge
      curX = centerX + MathUtil.tanScaled(centerY, angle);
      if (curX >= clipWidth)
      {
        curSide = 1;
        curY = ((clipWidth - centerX) * centerY) / (curX - centerX);
        curY = centerY - curY;
        curX = clipWidth - 1;
        return;
      }
      else
      if (curX < 0)
      {
        curSide = 3;
        curY = (centerX * centerY) / (centerX - curX);
        curY = centerY - curY;
        curX = 0;
        return;
      }
      curSide = 0;
      curY = 0;
      return;
    }
  }

  /**
   * Add an edge segment to the edge arrays. The segment runs along the
   * border from (startX,startY) on `startSide` to (endX,endY) on `endSide`
   * (may require subdividing into multiple edges to follow the rectangle).
   */
  private void addEdge(int startX, int startY, int endX, int endY,
                       int startSide, int endSide, int colorIndex)
  {
    /* Add an edge to the edge array */

    if (startSide != endSide)
    {
      // Compute length until edge reaches boundary, then recurse to handle
      // the remaining corner transitions recursively.
      if (startSide == 0 || startSide == 4)
      {
        // The border is walked clockwise: the top runs toward +x, the right toward +y, the bottom
        // toward -x and the left toward -y. Side 4 counts as the top. Each corner crossed ends one
        // edge and recurses once.
        edgeLengths[edgeCount] = clipWidth - startX;
        startX = clipWidth - 1;
      }
      else if (startSide == 1)
      {
        edgeLengths[edgeCount] = clipHeight - startY;
        startY = clipHeight - 1;
      }
      else if (startSide == 2)
      {
        edgeLengths[edgeCount] = startX;
        startX = 0;
      }
      else
      {
        edgeLengths[edgeCount] = startY;
        startY = 0;
      }
      // Adjust for inclusive endpoints
      if (colorIndex == 0)
       edgeLengths[edgeCount]--;
      edgeFlags[edgeCount] = colorIndex;
      // Track edge counts per side, used by draw to switch sides
      if (startSide != this.startSide || edgeCount == sideEdgeCounts[startSide])
      {
        sideEdgeCounts[startSide]++;
      }
      edgeCount++;
      // Move to next side in clockwise order
      if (startSide == 3)
      {
        startSide = 0;
      }
      else
      {
        startSide++;
      }
      addEdge(startX, startY, endX, endY, startSide, endSide, colorIndex);
      return;
    }
    if (startSide == 0 || startSide == 4)
    {
      // Same-side lengths count both end pixels, so x 10 to 14 gives 5. Gap edges (colorIndex 0)
      // are then one shorter.
      edgeLengths[edgeCount] = endX - startX + 1;
    }
    else if (startSide == 1)
    {
      edgeLengths[edgeCount] = endY - startY + 1;
    }
    else if (startSide == 2)
    {
      edgeLengths[edgeCount] = startX - endX + 1;
    }
    else
    {
      edgeLengths[edgeCount] = startY - endY + 1;
    }
    if (colorIndex == 0)
     edgeLengths[edgeCount]--;
    edgeFlags[edgeCount] = colorIndex;
    if (startSide != this.startSide || edgeCount == sideEdgeCounts[startSide])
    {
      sideEdgeCounts[startSide]++;
    }
    edgeCount++;
  }

  /**
   * Build the polygon outline (edges) used for filling and drawing.
   * Each ray contributes a gap edge from the previous ray's end and an
   * edge spanning the ray itself.
   */
  private void buildOutline()
  {
    /* Build the outline of the shape */

    int lastCurX = 0, lastCurY = 0, lastCurSide = 0;
    edgeCount = 0;
    for (int i=4;i!=0;)
      sideEdgeCounts[--i] = 0;
    for (int i = 0;i != segmentCount;i++)
    {
      // Compute the ray end point from the stored start angle
      computeEndpoint(startAngles[i]+ angleOffset);
      // Do not compute a path between the last and first points for the first edge
      if (edgeCount == 0)
      {
        // For the first ray, set the path start side and start position
        startSide=curSide;
        startX=curX;
        startY=curY;
      }
      else
      {
        // For other rays, compute the line from the last point to the current one
        addEdge(lastCurX, lastCurY, curX, curY, lastCurSide, curSide, 0);
      }
      // Save the current path position as a starting point for the ray edge
      lastCurX=curX;
      lastCurY=curY;
      lastCurSide=curSide;
      // Compute the line from the beginning to the end of the current ray
      computeEndpoint(startAngles[i]+ angleOffset + rayLengths[i]);
      // Add this part to the shape outline
      addEdge(lastCurX, lastCurY, curX, curY, lastCurSide, curSide, rayFlags[i]);
      // Remember the ray's end for the next gap edge
      lastCurX=curX;
      lastCurY=curY;
      lastCurSide=curSide;
    }
  }

  /**
   * Render the computed outline to the provided Graphics context.
   *
   * The background is filled first, then lines are drawn from the center
   * point to each border pixel covered by a ray.
   */
  public final void draw(Graphics g)
  {
    /* Render rays */

    // Set up the clipping rectangle
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    // centerX/centerY and all edge positions are relative to the clip rectangle. Adding
    // clipX/clipY gives Graphics coordinates.
    int centerAbsX = clipX + centerX;
    int centerAbsY = clipY + centerY;
    int prevColor = 0;
    int curColor = -1;
    // With filled false, whatever was drawn before stays visible between the rays.
    if (filled)
    {
      // Set a background color for the shape using the first color in
      // the colors array
      g.setColor(colors[0], colors[1], colors[2]);
      // Fill the shape bounding box
      g.fillRect(clipX, clipY, clipWidth, clipHeight);
    }
    int posX = startX + clipX;
    int posY = startY + clipY;
    int curSide = startSide;
    // Index of the first edge on the next side. Edges are stored in clockwise border order,
    // beginning at startSide.
    int nextFlag = sideEdgeCounts[startSide];
    for (int i = 0;i != edgeCount;i++)
    {
      if (nextFlag <= i)
      {
        if (curSide == 3)
        {
          curSide = 0;
        }
        else
        {
          curSide++;
        }
        if (curSide != startSide)
         nextFlag += sideEdgeCounts[curSide];
        else
         nextFlag = 1000000;
      }
      int len = edgeLengths[i];
      int flag;
      // Gap edges (flag 0) draw nothing and only move the border position by their length.
      if ( (flag = edgeFlags[i]) == 0)
      {
        if (curSide == 0)
        {
          posX += len;
        }
        else if (curSide == 1)
        {
          posY += len;
        }
        else if (curSide == 2)
        {
          posX -= len;
        }
        else
        {
          posY -= len;
        }
      }
      else
      {
        flag *= 3;
        // The packed RGB only serves to skip repeated setColor calls. curColor starts at -1, which
        // no packed 0..255 triple equals, so the first ray edge always sets its colour. Flag 1
        // selects colors[3..5], the ray colour.
        prevColor = colors[flag] + (colors[flag + 1] << 8) +
                    (colors[flag + 2] << 16);
        if (prevColor != curColor)
        {
          curColor = prevColor;
          g.setColor(colors[flag], colors[flag + 1], colors[flag + 2]);
        }
        if (curSide == 0)
        {
          // One line from the centre to each border pixel of the ray edge. The position ends one
          // pixel past the edge.
          while (len!=0)
          {
            len--;
            g.drawLine(centerAbsX, centerAbsY, posX, posY);
            posX++;
          }
        }
        else if (curSide == 1)
        {
          while (len!=0)
          {
            len--;
            g.drawLine(centerAbsX, centerAbsY, posX, posY);
            posY++;
          }
        }
        else if (curSide == 2)
        {
          while (len!=0)
          {
            len--;
            g.drawLine(centerAbsX, centerAbsY, posX, posY);
            posX--;
          }
        }
        else
        {
          while (len!=0)
          {
            len--;
            g.drawLine(centerAbsX, centerAbsY, posX, posY);
            posY--;
          }
        }
      }
    }
  }
}
