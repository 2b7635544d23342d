package z.playw.template;

import javax.microedition.lcdui.Graphics;

public final class PagedScroller {
  public static int padding = 8;
  public int arrowOffset = 2;
  public int arrowSize = padding - (arrowOffset << 1);
  
  public int anchor; // anchor of the content region.
  public static int viewX, viewY, viewWidth, viewHeight; // scrollable content region bounds.
  public static int[] itemSizes;  
  private static int contentLength, itemGap; // total content size measured along the scroll direction.
  public int scrollMode; // 0 - item focus, 1 - free scroll.
  public int pendingDir = -1; // -1 - no new action, 0 - down, 1 - up.
  private long lastTime; // the time of the last scroll step.
  
  public boolean active;
  public int selected; // index of the selected item.
  public int firstVisible, lastVisible; // indices of the first and last visible items.
  public int scrollOffset = -1;

  public final void setUniformItems(int anchor, int[] regionBounds, int itemCount, int itemLength, int itemGap, boolean wrap, int scrollMode, int selIndex, int scrollOffset) {
    int[] newSizes = new int[itemCount];
    for (int i = 0; i < newSizes.length; i++) {
      newSizes[i] = itemLength;
    }
    setLayout(anchor, regionBounds, newSizes, itemGap, wrap, scrollMode, selIndex, scrollOffset);
  } 

  public final void setLayout(int anchor, int[] regionBounds, int[] newSizes, int itemGap, boolean wrap, int scrollMode, int selIndex, int scrollOffset) {
    this.anchor = anchor;
    viewX = regionBounds[0];
    viewY = regionBounds[1] + padding;
    viewWidth = regionBounds[2];
    viewHeight = regionBounds[3] - (padding << 1);
    this.itemSizes = newSizes;
    this.itemGap = itemGap;
    
    this.scrollMode = scrollMode;
    active = true;
    if (this.scrollMode == 1) { // free scroll mode.
      active = true;
    }
    selected = selIndex;
    firstVisible = 0;
    this.scrollOffset = scrollOffset;
    contentLength = totalLength(newSizes.length, true);
    
    boolean allSameSize = true;
    int itemLength = newSizes[0];
    for (int i = 1; i < newSizes.length && allSameSize; i++) {
      if (itemLength != newSizes[i]) {
        allSameSize = false;
      }
    }
    // if all items can fit in, no need scroll; center the content instead.
    if (contentLength <= viewHeight) {
      this.scrollOffset = viewY + ((viewHeight - contentLength) >> 1);
    } else {
      // number of whole items that fit in the view.
      int numVisibleItems = viewHeight / (itemSizes[0] + itemGap);
      // only adjust the view height when wrap is set and all items are of the same size.
      if (wrap && allSameSize) {
        int total = numVisibleItems * (itemSizes[0] + itemGap);
        // include one more item if it fits, otherwise drop the trailing gap.
        if (total + itemSizes[0] <= viewHeight) {
          total += itemSizes[0];
        } else {
          total -= itemGap;
        }
        viewY += (viewHeight - total) >> 1;
        viewHeight = total;
      } 
      if (this.scrollOffset == -1) {
        if (selIndex >= numVisibleItems - 1) {
          // the index after the selected item.
          lastVisible = selIndex + 1;
          // the index is out of bound when the selected item is the last one.
          if (lastVisible >= newSizes.length) {
            lastVisible = newSizes.length - 1;
          }
          // offset the item list to focus the last item.
          this.scrollOffset = viewY + viewHeight - totalLength(lastVisible, false);
        } else {
          // offset the item list to focus the first item.
          this.scrollOffset = viewY - totalLength(firstVisible - 1, true);
        }
      }
    }
    computeVisibleRange();
  }

  private void computeVisibleRange() {
    firstVisible = -1;
    lastVisible = itemSizes.length - 1;
    int itemTop = scrollOffset;
    for (int i = 0; i < itemSizes.length; i++) {
      // the first item whose end lies below the view top is the first visible one.
      if (firstVisible == -1 && itemTop + itemSizes[i] > viewY) {
        firstVisible = i;
      }
      // the item starting at or below the view bottom is not visible.
      if (itemTop >= viewY + viewHeight) {
        lastVisible = i - 1;
        return;
      }
      itemTop += itemSizes[i] + itemGap;
    }
  }
  
  // total length of items from index 0 to index n.
  // when countLastGap is set, the gap between item n and item n + 1 is also measured.
  private static int totalLength(int n, boolean countLastGap) {
    int length = 0;
    for (int i = 0; i <= n && i < itemSizes.length; i++) {
      length += itemSizes[i];
      if (i < itemSizes.length - 1 && (i < n || countLastGap)) {
        length += itemGap;
      }
    }
    return length;
  }
  
  public final void update(long time) {
    if (pendingDir == -1) {
      return;
    }
    // in item focus mode a held key moves the focus at most once every 400ms.
    if ((scrollMode == 0 && time - lastTime > 400) || scrollMode == 1) {
      applyScroll(time, pendingDir);
    }
  }
  
  private void applyScroll(long time, int direction) {
    lastTime = time;
    pendingDir = direction;
    // item focus mode.
    if (scrollMode == 0) {
      if (pendingDir == 0) {
        if (selected < itemSizes.length - 1) {
          selected++;
        }
        // no scrolling of the list unless the total length exceeds the visible region.
        // if selecting the item after the last visible item, update the visible item range.
        if (contentLength > viewHeight && selected >= lastVisible) {
          lastVisible = selected + 1;
          // the last item is visible
          if (lastVisible > itemSizes.length - 1) {
            lastVisible = itemSizes.length - 1;
          }
        } else if (selected < lastVisible - 1 || scrollOffset + totalLength(lastVisible, false) <= viewY + viewHeight) {
          return;
        }
        // offset the item list to focus on the last fully visible item.
        scrollOffset = viewY + viewHeight - totalLength(lastVisible, false);
        int precedingLength = totalLength(selected - 1, true);
        // focus on item after top item.
        if (scrollOffset + precedingLength < viewY) {
          scrollOffset = viewY - precedingLength;
        }
        // do NOT scroll up the item list if the list content is not long enough.
        if (scrollOffset > viewY) {
          scrollOffset = viewY;
        }
      } else if (pendingDir == 1) {
        if (selected > 0) {
          selected--;
        }
        // no scrolling of the list unless the total length exceeds the visible region.
        // if selecting the item before the first visible item, update the visible item range.
        if (contentLength > viewHeight && selected <= firstVisible) {
          firstVisible = selected - 1;
          // the first item is visible
          if (firstVisible < 0) {
            firstVisible = 0;
          }
        } else if (selected != firstVisible + 1 || scrollOffset + totalLength(firstVisible - 1, false) >= viewY) {
          return;
        }
        // offset the item list to focus on the first fully visible item.
        scrollOffset = viewY - totalLength(firstVisible - 1, true);
        int selectedLength = totalLength(selected, false);
        // focus on item before bottom item.
        if (scrollOffset + selectedLength > viewY + viewHeight) {
          scrollOffset = viewY + viewHeight - selectedLength;
        }
        // do NOT scroll down the item list if the list content is not long enough.
        if (scrollOffset + contentLength < viewY + viewHeight) {
          scrollOffset = viewY;
        }
      }
    } else if (scrollMode == 1 && contentLength > viewHeight) {
      if (pendingDir == 0) {
        scrollOffset -= 2;
        if (scrollOffset + contentLength < viewY + viewHeight) {
          scrollOffset = viewY + viewHeight - contentLength;
        }
      } else if (pendingDir == 1) {
        scrollOffset += 2;
        if (scrollOffset > viewY) {
          scrollOffset = viewY;
        }
      }
    }
    // update the first and last visible items.
    computeVisibleRange();
  }
  
  public final void onKey(char key, long time) {
    pendingDir = -1;
    switch (key) {
      case '\u0006': case '8':
        applyScroll(time, 0);
        break;        
      case '\u0005': case '2':
        applyScroll(time, 1);
        break;    
    }    
  }
  
  public final void cancelScroll() {
    pendingDir = -1;
  }
  
  public final int getItemTop() {
    int itemTop = scrollOffset;
    for (int i = 0; i < firstVisible; i++) {
      itemTop += itemSizes[i] + itemGap;
    }
    return itemTop;
  }
  
  public static int itemSpan(int n) {
    return  itemSizes[n] + itemGap;
  }

  public final void paint(Graphics g) {
    // only show scroll arrows when there are more items than the visible ones.
    g.setClip(0, 0, 240, 320);
    if (firstVisible > 0) {
      drawArrow(g, viewX + (viewWidth >> 1), viewY - padding + arrowOffset, arrowSize, true, 0xFF5BE6FF);
    }
    if (lastVisible < itemSizes.length - 1) {
      drawArrow(g, viewX + (viewWidth >> 1), viewY + viewHeight + arrowOffset, arrowSize, false, 0xFF5BE6FF);
    }
    g.setColor(0xFF000000);
  }
    
  private static void drawArrow(Graphics g, int x, int y, int size, boolean pointing_up, int color) {
    g.setColor(color);
    int localY = 0, farX = 0;
    if (!pointing_up) {
      localY = size - 1;
    }
    for (int dy = 0; dy < size; dy++) {
      farX = localY - dy;
      g.drawLine(x - farX, y + dy, x + farX, y + dy);
    }
  }
}
