placeholder engine model Toyota_Supra
