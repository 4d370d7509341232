placeholder engine model BMW_740i
